/*
 * Walks one block column of a chunk from bottom to top and yields vertical runs of a single
 * environment id. resolve caches the chunk's environment sections and their references, and bind
 * picks the column and reads ahead the first per-section run. Each next call then emits a run,
 * merging the following raw runs while they continue it. The cursor keeps one run of lookahead in
 * the raw fields, so calls must go resolve, then bind, then next until it returns false.
 */
package com.hypixel.hytale.server.spawning.util;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.chunk.section.EnvironmentSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class EnvironmentRunCursor {
   private final EnvironmentSection[] sections = new EnvironmentSection[10];
   private final Ref<ChunkStore>[] sectionRefs = new Ref[10];
   @Nullable
   private ChunkStore resolvedChunkStore;
   private int resolvedChunkX;
   private int resolvedChunkZ;
   private final EnvironmentSection.ColumnRuns runs = new EnvironmentSection.ColumnRuns();
   private int x;
   private int z;
   private int sectionY;
   private int runIndex;
   private int runCount;
   private boolean rawValid;
   private int rawMinY;
   private int rawMaxY;
   private int rawEnvironmentId;
   private int minY;
   private int maxY = -1;
   private int environmentId = 0;

   public EnvironmentRunCursor() {
   }

   public void resolve(@Nonnull ChunkStore chunkStore, int chunkX, int chunkZ) {
      // A different store or chunk makes every cached section stale, so all of them are dropped.
      // clear nulls the store, so a resolve after clear always refetches.
      if (chunkStore != this.resolvedChunkStore || chunkX != this.resolvedChunkX || chunkZ != this.resolvedChunkZ) {
         this.clear();
         this.resolvedChunkStore = chunkStore;
         this.resolvedChunkX = chunkX;
         this.resolvedChunkZ = chunkZ;
      }

      Store<ChunkStore> store = chunkStore.getStore();

      // Only re-fetch sections whose cached reference is missing or no longer valid
      for(int y = 0; y < this.sections.length; ++y) {
         Ref<ChunkStore> ref = this.sectionRefs[y];
         if (ref == null || !ref.isValid()) {
            ref = chunkStore.getChunkSectionReference(chunkX, y, chunkZ);
            // An invalid reference is stored as null, so its section becomes null and readRawRun
            // skips it.
            if (ref != null && !ref.isValid()) {
               ref = null;
            }

            this.sectionRefs[y] = ref;
            this.setSection(y, ref != null ? store.getComponent(ref, EnvironmentSection.getComponentType()) : null);
         }
      }
   }

   public void clear() {
      Arrays.fill(this.sections, null);
      Arrays.fill(this.sectionRefs, null);
      this.resolvedChunkStore = null;
   }

   public void bind(int x, int z) {
      this.x = x;
      this.z = z;
      // sectionY starts at -1 and runCount at 0 so that the first readRawRun advances into section
      // 0 before it reads any runs.
      this.sectionY = -1;
      this.runIndex = 0;
      this.runCount = 0;
      this.minY = 0;
      // minY 0 with maxY -1 describes an empty range until next succeeds.
      this.maxY = -1;
      this.environmentId = 0;
      this.rawValid = this.readRawRun();
   }

   // Advances to the next run, merging adjacent raw runs that share the same environment
   public boolean next() {
      if (!this.rawValid) {
         return false;
      } else {
         this.minY = this.rawMinY;
         this.maxY = this.rawMaxY;
         this.environmentId = this.rawEnvironmentId;

         // Merging needs the same id and touching bounds: a run ending at 31 merges with one
         // starting at 32, but a run after a skipped missing section leaves a gap and stays
         // separate. The read that stops the loop stays cached as the lookahead for the following
         // call.
         while((this.rawValid = this.readRawRun()) && this.rawEnvironmentId == this.environmentId && this.rawMinY == this.maxY + 1) {
            this.maxY = this.rawMaxY;
         }

         return true;
      }
   }

   public int getMinY() {
      return this.minY;
   }

   public int getMaxY() {
      return this.maxY;
   }

   public int getEnvironmentId() {
      return this.environmentId;
   }

   void setSection(int sectionY, @Nullable EnvironmentSection section) {
      this.sections[sectionY] = section;
   }

   // Reads the next per-section run of the bound column, skipping missing sections
   private boolean readRawRun() {
      // Sections whose column yields zero runs are passed over by this same loop.
      while(this.runIndex >= this.runCount) {
         do {
            ++this.sectionY;
            if (this.sectionY >= this.sections.length) {
               return false;
            }
         } while(this.sections[this.sectionY] == null);

         this.sections[this.sectionY].readColumnRuns(this.x, this.z, this.runs);
         this.runIndex = 0;
         this.runCount = this.runs.getCount();
      }

      int sectionMinY = ChunkUtil.minBlock(this.sectionY);
      // Run tops are offsets within the section, so a run starts one above the previous run's top.
      // With base 32 and a previous top of 5, a run with top 12 spans 38 to 44.
      this.rawMinY = this.runIndex == 0 ? sectionMinY : sectionMinY + this.runs.getMaxY(this.runIndex - 1) + 1;
      this.rawMaxY = sectionMinY + this.runs.getMaxY(this.runIndex);
      this.rawEnvironmentId = this.runs.getEnvironmentId(this.runIndex);
      ++this.runIndex;
      return true;
   }
}
