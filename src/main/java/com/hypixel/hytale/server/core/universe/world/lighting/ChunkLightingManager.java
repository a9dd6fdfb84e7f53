/*
 * Every public method comes down to invalidate on one or more section refs found through the given
 * grid. invalidate only marks the light of a BlockSection as stale and computes no light itself.
 * addToQueue and invalidateLightInChunkSection differ only in argument order, init marks a ref it
 * is given, and invalidateLightForTopMove marks a vertical range of sections.
 */
package com.hypixel.hytale.server.core.universe.world.lighting;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkGrid;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Marks the light of sections stale when chunk loading, generation or a moved heightmap top changes it; the mark
 * lives on each resident section's {@link BlockSection}, where a lighting pass finds it. Sections that are not
 * resident need nothing: they are lit when they come in.
 */
public class ChunkLightingManager {
   /**
    * Skips a null or stale ref, and a section without a BlockSection, without an error, so callers
    * can pass any coordinates.
    */
   private static void invalidate(@Nonnull ChunkGrid grid, @Nullable Ref<ChunkStore> sectionRef) {
      if (sectionRef != null && sectionRef.isValid()) {
         BlockSection blocks = grid.getStore().getComponentConcurrent(sectionRef, BlockSection.getComponentType());
         if (blocks != null) {
            blocks.invalidateLocalLight();
         }
      }
   }

   public void addToQueue(@Nonnull ChunkGrid grid, int x, int y, int z) {
      // Marks the section at once, by section coordinates; nothing is queued here.
      invalidate(grid, grid.getChunkSectionReference(x, y, z));
   }

   /**
    * Note the argument order: x, z, then y.
    */
   public void invalidateLightInChunkSection(@Nonnull ChunkGrid grid, int x, int z, int y) {
      invalidate(grid, grid.getChunkSectionReference(x, y, z));
   }

   /**
    * A section just added is lit once.
    */
   public void init(@Nonnull ChunkGrid grid, @Nonnull Ref<ChunkStore> sectionRef) {
      invalidate(grid, sectionRef);
   }

   /**
    * The sky top of a column moved between sections {@code from} and {@code to}: every section between them (and,
    * with {@code extendToResident}, those below down to the lowest loaded one) is marked.
    */
   public void invalidateLightForTopMove(@Nonnull ChunkGrid grid, int x, int z, int from, int to, boolean extendToResident) {
      // The order of from and to does not matter: from 5 and to 2 mark sections 2, 3, 4 and 5.
      int min = Math.min(from, to);
      int max = Math.max(from, to);
      if (extendToResident) {
         // Only the bottom bound moves: if this returns 0 for min 2, sections 0 through 5 are
         // marked.
         min = grid.lowestLoadedSectionBelow(x, z, min);
      }

      for (int y = min; y <= max; y++) {
         // A section with no ref is skipped by invalidate.
         invalidate(grid, grid.getChunkSectionReference(x, y, z));
      }
   }
}
