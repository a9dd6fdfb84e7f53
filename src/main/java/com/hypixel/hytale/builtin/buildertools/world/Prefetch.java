/*
 * Makes sure a block box's sections are loaded before an edit uses it. forArea first turns the box
 * into column and section counts with SectionKeys and checks them against a Budget. It then asks
 * the chunk store asynchronously for every section inside the box and folds the requests into one
 * future, which can have a timeout. Budget is a plain record of the two limits.
 */
package com.hypixel.hytale.builtin.buildertools.world;

import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.joml.Vector3i;

/**
 * Loads (or generates) the sections of an area before an edit reads or writes it.
 */
public final class Prefetch {
   /**
    * Holds only static helpers, so it is never instantiated.
    */
   private Prefetch() {
   }

   /**
    * Requests every section of the world that the block box from min to max touches and completes when all are
    * there. An area over the budget fails at once, and so does a wait longer than timeoutMillis (0: no limit).
    */
   @Nonnull
   public static CompletableFuture<Void> forArea(@Nonnull World world, @Nonnull Vector3i min, @Nonnull Vector3i max, long timeoutMillis, @Nonnull Prefetch.Budget budget) {
      // The budget is checked before any request is made, so an oversized box never starts loading
      // anything. The columns are tested first.
      if (!budget.fitsColumns(SectionKeys.columnCount(min.x, min.z, max.x, max.z)) || !budget.fitsSections(SectionKeys.sectionCount(min.x, min.y, min.z, max.x, max.y, max.z))) {
         return CompletableFuture.failedFuture(new IllegalArgumentException("The area from " + min + " to " + max + " is over the prefetch budget " + budget));
      }

      ChunkStore chunkStore = world.getChunkStore();
      List<CompletableFuture<?>> requests = new ArrayList<>();

      // The loops run over chunk coordinates, not blocks. If min exceeds max on any axis, a loop
      // runs zero times and the returned future completes at once.
      for (int x = ChunkUtil.chunkCoordinate(min.x); x <= ChunkUtil.chunkCoordinate(max.x); x++) {
         for (int y = ChunkUtil.chunkCoordinate(min.y); y <= ChunkUtil.chunkCoordinate(max.y); y++) {
            for (int z = ChunkUtil.chunkCoordinate(min.z); z <= ChunkUtil.chunkCoordinate(max.z); z++) {
               // Section coordinates that the store reports it cannot hold are neither requested
               // nor waited for.
               if (chunkStore.canContainSection(x, y, z)) {
                  requests.add(chunkStore.getChunkSectionReferenceAsync(x, y, z));
               }
            }
         }
      }

      // allOf over an empty array completes at once. If any single request fails, the combined
      // future fails as well.
      CompletableFuture<Void> all = CompletableFuture.allOf(requests.toArray(CompletableFuture[]::new));
      // orTimeout makes the combined future fail with a TimeoutException; the section requests
      // themselves keep running. A timeout of zero or less means no limit.
      return timeoutMillis > 0L ? all.orTimeout(timeoutMillis, TimeUnit.MILLISECONDS) : all;
   }

   /**
    * The most chunk columns and sections one edit may load.
    */
   public record Budget(int maxColumns, int maxSections) {
      /**
       * The counts are long because SectionKeys multiplies spans into a long, and the comparison
       * with the int limits then happens in long.
       */
      public boolean fitsColumns(long columns) {
         return columns <= this.maxColumns;
      }

      public boolean fitsSections(long sections) {
         return sections <= this.maxSections;
      }
   }
}
