/*
 * View of a set of block ids with a count and membership test.
 */
package com.hypixel.hytale.builtin.worldgen.util;

public interface BlockArray {
   int[] getBlocks();

   int size();

   boolean contains(int block);
}
