package com.hypixel.hytale.math.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ChunkUtilTest {
   @Test
   void chunkIndexRoundTripsEveryCoordinate() {
      int[] values = {0, 1, -1, 31, -32, Integer.MAX_VALUE, Integer.MIN_VALUE};
      for (int x : values) {
         for (int z : values) {
            long index = ChunkUtil.indexChunk(x, z);
            assertEquals(x, ChunkUtil.xOfChunkIndex(index));
            assertEquals(z, ChunkUtil.zOfChunkIndex(index));
         }
      }

      assertTrue(ChunkUtil.indexChunk(-1, 0) != ChunkUtil.indexChunk(0, -1));
   }

   @Test
   void worldCoordinatesSplitIntoChunkAndLocalParts() {
      // Negative blocks floor into the chunk below: -1 is chunk -1, local 31.
      assertEquals(-1, ChunkUtil.chunkCoordinate(-1));
      assertEquals(-2, ChunkUtil.chunkCoordinate(-33));
      assertEquals(-1, ChunkUtil.chunkCoordinate(-0.5));
      assertEquals(1, ChunkUtil.chunkCoordinate(32));
      assertEquals(-32, ChunkUtil.minBlock(-1));
      assertEquals(-1, ChunkUtil.maxBlock(-1));
      assertEquals(-1, ChunkUtil.worldCoordFromLocalCoord(-1, 31));

      int index = ChunkUtil.indexBlock(-1, 70, -33);
      assertTrue(index >= 0 && index < 32768);
      assertEquals(31, ChunkUtil.xFromIndex(index));
      assertEquals(6, ChunkUtil.yFromIndex(index));
      assertEquals(31, ChunkUtil.zFromIndex(index));
      assertTrue(ChunkUtil.isInsideChunkSection(-1, 2, -2, -1, 70, -33));
      assertFalse(ChunkUtil.isSameChunkSection(-1, 0, 0, 0, 0, 0));
   }

   @Test
   void columnIndexPacksXLowAndZHigh() {
      // The storage and heightmap code read column 37 as x 5, z 1, and serialize rows as z * 32 + x.
      assertEquals(37, ChunkUtil.indexColumn(5, 1));
      assertEquals(5, ChunkUtil.xFromColumn(37));
      assertEquals(1, ChunkUtil.zFromColumn(37));
      assertEquals(ChunkUtil.indexColumn(3, 7), ChunkUtil.indexBlock(3, 0, 7));
      assertEquals(2, ChunkUtil.indexSection(70));
   }
}
