/*
 * Counts the chunk columns and sections that a block box covers. Each axis's block bounds become
 * chunk coordinates, and the per-axis counts are multiplied.
 */
package com.hypixel.hytale.builtin.buildertools.world;

import com.hypixel.hytale.math.util.ChunkUtil;

/**
 * Counts of the chunk columns and sections that a block area touches.
 */
public final class SectionKeys {
   private SectionKeys() {
   }

   /** The chunk columns under the block area from (minX, minZ) to (maxX, maxZ), bounds included. */
   public static long columnCount(int minX, int minZ, int maxX, int maxZ) {
      return span(minX, maxX) * span(minZ, maxZ);
   }

   /** The sections that the block box from min to max, bounds included, touches. */
   public static long sectionCount(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
      return span(minX, maxX) * span(minY, maxY) * span(minZ, maxZ);
   }

   private static long span(int min, int max) {
      // The cast to long comes before the subtraction so that it cannot overflow int. For example,
      // chunk coordinates 3 and 5 give a span of 3, and reversed bounds give zero or less.
      return (long)ChunkUtil.chunkCoordinate(max) - ChunkUtil.chunkCoordinate(min) + 1L;
   }
}
