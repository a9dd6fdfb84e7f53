/*
 * Collects the blocks a generator writes into one column, keeping its sections in a fixed array
 * whose entries stay null until setBlock first writes into them. getSection and getHeight read the
 * data back, and GeneratedChunk.toHolder walks the sections by their bottom heights.
 */
package com.hypixel.hytale.server.core.universe.world.worldgen;

import com.hypixel.hytale.math.util.ChunkUtil;

import javax.annotation.Nullable;

/**
 * The blocks of a generated column: up to {@link #SECTIONS} sections from y 0, created as blocks are written.
 */
public class GeneratedBlockChunk {
   public static final int SECTIONS = 10;
   /**
    * Index i holds heights i * 32 to i * 32 + 31, as getHeight's shift by 5 shows, and a null
    * entry costs no block array.
    */
   private final GeneratedChunkSection[] sections = new GeneratedChunkSection[SECTIONS];

   /**
    * The section holding block height y, or null when nothing was written there.
    */
   @Nullable
   public GeneratedChunkSection getSection(int y) {
      int index = ChunkUtil.indexSection(y);
      // Out-of-range indices give null rather than throwing, so any height may be queried.
      return index >= 0 && index < SECTIONS ? this.sections[index] : null;
   }

   /**
    * Unlike getSection this does no range check, so y must map to an index from 0 to SECTIONS - 1
    * or the array access throws.
    */
   public void setBlock(int x, int y, int z, int blockId) {
      int index = ChunkUtil.indexSection(y);
      if (this.sections[index] == null) {
         this.sections[index] = new GeneratedChunkSection();
      }

      this.sections[index].setBlock(x, y, z, blockId);
   }

   /**
    * The highest non-air block of column (x, z), or 0 when there is none.
    */
   public int getHeight(int x, int z) {
      // Scanning from the top section and the top row down makes the first non-zero id the highest
      // block.
      for (int index = SECTIONS - 1; index >= 0; index--) {
         GeneratedChunkSection section = this.sections[index];
         if (section != null) {
            for (int y = 31; y >= 0; y--) {
               if (section.getBlock(x, y, z) != 0) {
                  // The section index shifted by 5 plus the local row: a hit in section 2, row 5
                  // gives 69.
                  return (index << 5) + y;
               }
            }
         }
      }

      return 0;
   }
}
