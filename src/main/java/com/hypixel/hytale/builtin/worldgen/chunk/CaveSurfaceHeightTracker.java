/*
 * Caches a surface height for each column of one generated chunk, so repeated queries avoid
 * rescanning. getHeight fills a column lazily from the chunk's own height and stores it.
 * recordAcceptedWrite then keeps known columns current: an opaque block written above the height
 * raises it, and a non-opaque block at the height starts a downward scan. invalidateAll resets
 * every column to unknown. When the tracker is disabled, each query goes straight to the chunk,
 * and optional counters record scans, hits and rescans.
 */
package com.hypixel.hytale.builtin.worldgen.chunk;

import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.protocol.Opacity;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.worldgen.GeneratedBlockChunk;
import com.hypixel.hytale.server.core.universe.world.worldgen.GeneratedChunkSection;

import java.util.Arrays;

import javax.annotation.Nonnull;

final class CaveSurfaceHeightTracker {
   private static final short UNKNOWN_HEIGHT = -1;
   @Nonnull
   private final GeneratedBlockChunk chunk;
   private final boolean enabled;
   private final boolean collectStatistics;
   @Nonnull
   private final short[] heights;
   private long fullScans;
   private long trackerHits;
   private long rescans;

   CaveSurfaceHeightTracker(@Nonnull GeneratedBlockChunk chunk, boolean enabled, boolean collectStatistics) {
      this.chunk = chunk;
      this.enabled = enabled;
      this.collectStatistics = collectStatistics;
      // A disabled tracker never indexes the array, so an empty one is enough.
      this.heights = enabled ? new short[1024] : new short[0];
      if (enabled) {
         Arrays.fill(this.heights, (short)-1);
      }
   }

   /**
    * The first query for a column costs one full scan and caches the result; later queries return
    * the cached value until a write or invalidateAll changes it.
    */
   int getHeight(int x, int z) {
      if (!this.enabled) {
         return this.fullScan(x, z);
      } else {
         int index = ChunkUtil.indexColumn(x, z);
         int height = this.heights[index];
         if (height != -1) {
            if (this.collectStatistics) {
               this.trackerHits++;
            }

            return height;
         } else {
            height = this.fullScan(x, z);
            this.heights[index] = (short)height;
            return height;
         }
      }
   }

   private int fullScan(int x, int z) {
      if (this.collectStatistics) {
         this.fullScans++;
      }

      return this.chunk.getHeight(x, z);
   }

   void recordAcceptedWrite(int x, int y, int z, int blockId) {
      // Writes at y 0, or at 320 and above, are ignored, which matches the range scanBelow
      // searches.
      if (this.enabled && y > 0 && y < 320) {
         int index = ChunkUtil.indexColumn(x, z);
         int currentHeight = this.heights[index];
         // Columns that were never scanned stay unknown until queried
         if (currentHeight == -1) {
            return;
         }

         boolean opaque = isOpaque(blockId);
         // An opaque write below the current top, or a non-opaque write off it, leaves the height
         // as it is.
         if (opaque && y > currentHeight) {
            this.heights[index] = (short)y;
         } else if (!opaque && y == currentHeight) {
            // The top opaque block was removed, so look for the next one below
            this.heights[index] = (short)this.scanBelow(x, z, y);
            if (this.collectStatistics) {
               this.rescans++;
            }
         }
      }
   }

   void invalidateAll() {
      if (this.enabled) {
         Arrays.fill(this.heights, (short)-1);
      }
   }

   private int scanBelow(int x, int z, int exclusiveUpperBound) {
      // The search starts just under the bound, so the removed block itself is never reported.
      int y = Math.min(exclusiveUpperBound, 320);

      while (--y > 0) {
         GeneratedChunkSection section = this.chunk.getSection(y);
         if (section == null) {
            // Skip the rest of an empty section in one step
            y = ChunkUtil.indexSection(y) * 32;
            if (y != 0) {
               continue;
            }
         } else if (!isOpaque(section.getBlock(x, y, z))) {
            continue;
         }
         break;
      }

      // Returns 0 when no opaque block is found above y 0.
      return y;
   }

   static boolean isOpaque(int blockId) {
      BlockType type = BlockType.getAssetMap().getAsset(blockId);
      // Block id 0, an id with no registered type, or a type with transparent opacity all count as
      // not opaque.
      return blockId != 0 && type != null && type.getOpacity() != Opacity.Transparent;
   }

   @Nonnull
   CaveSurfaceHeightTracker.Statistics statistics() {
      return new CaveSurfaceHeightTracker.Statistics(this.fullScans, this.trackerHits, this.rescans);
   }

   record Statistics(long fullScans, long trackerHits, long rescans) {
   }
}
