/*
 * All conversions use arithmetic shifts and 31-masks, so negative coordinates round down to the
 * chunk below instead of truncating toward zero. Each index builder has matching extractors that
 * return the local position.
 */
package com.hypixel.hytale.math.util;

/**
 * Chunk coordinates and index packing. A chunk column is 32 blocks wide on x and z and a section
 * is a 32-block cube, so a world coordinate shifted right by 5 gives its chunk coordinate. A block
 * index packs local (x, y, z) as {@code y << 10 | z << 5 | x}; a column index packs local (x, z) as
 * {@code z << 5 | x}; a chunk index packs chunk (x, z) as {@code x << 32 | z}.
 */
public final class ChunkUtil {
   private static final int BITS = 5;
   private static final int SIZE_MASK = 31;
   /**
    * The chunk index of column (Integer.MIN_VALUE, 0), which no world reaches.
    */
   public static final long NOT_FOUND = Long.MIN_VALUE;

   private ChunkUtil() {
   }

   public static int chunkCoordinate(int block) {
      // Block -1 gives chunk -1 and block 33 gives chunk 1, whereas division by 32 would give 0
      // for -1.
      return block >> BITS;
   }

   public static int chunkCoordinate(double block) {
      // Flooring first keeps -0.5 in chunk -1.
      return MathUtil.floor(block) >> BITS;
   }

   public static int minBlock(int chunk) {
      return chunk << BITS;
   }

   public static int maxBlock(int chunk) {
      // Chunk -1 spans blocks -32 to -1.
      return (chunk << BITS) + SIZE_MASK;
   }

   public static int worldCoordFromLocalCoord(int chunk, int local) {
      // The local value is masked to 0..31, so (2, 5) and (2, 37) both give 69.
      return chunk << BITS | local & SIZE_MASK;
   }

   public static long indexChunk(int x, int z) {
      // Masking z stops a negative z from sign-extending into the x half: indexChunk(1, -1) is
      // 0x1FFFFFFFF, and the extractors give back 1 and -1.
      return (long)x << 32 | z & 0xFFFFFFFFL;
   }

   public static int xOfChunkIndex(long index) {
      return (int)(index >> 32);
   }

   public static int zOfChunkIndex(long index) {
      return (int)index;
   }

   /**
    * World or local coordinates; only the position inside the section counts.
    */
   public static int indexBlock(int x, int y, int z) {
      // indexBlock(33, 2, -1) is 2<<10 | 31<<5 | 1 = 3041, which the three extractors turn back
      // into y 2, z 31 and x 1. Results lie in 0..32767.
      return (y & SIZE_MASK) << 10 | (z & SIZE_MASK) << BITS | x & SIZE_MASK;
   }

   public static int xFromIndex(int index) {
      return index & SIZE_MASK;
   }

   public static int yFromIndex(int index) {
      return index >> 10 & SIZE_MASK;
   }

   public static int zFromIndex(int index) {
      return index >> BITS & SIZE_MASK;
   }

   public static int indexColumn(int x, int z) {
      return (z & SIZE_MASK) << BITS | x & SIZE_MASK;
   }

   public static int xFromColumn(int column) {
      return column & SIZE_MASK;
   }

   public static int zFromColumn(int column) {
      return column >> BITS & SIZE_MASK;
   }

   /**
    * The index of the section that holds block height y.
    */
   public static int indexSection(int y) {
      // Heights below zero give negative sections, so y=-1 is section -1.
      return y >> BITS;
   }

   public static boolean isInsideChunkSection(int sectionX, int sectionY, int sectionZ, int x, int y, int z) {
      return x >> BITS == sectionX && y >> BITS == sectionY && z >> BITS == sectionZ;
   }

   public static boolean isSameChunkSection(int x1, int y1, int z1, int x2, int y2, int z2) {
      return x1 >> BITS == x2 >> BITS && y1 >> BITS == y2 >> BITS && z1 >> BITS == z2 >> BITS;
   }
}
