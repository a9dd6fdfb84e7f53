/*
 * Two lookups by block coordinates, each returning a plain int id.
 */
package com.hypixel.hytale.server.core.universe.world.accessor;

/**
 * Reads block and fluid ids at world coordinates; 0 where nothing is known.
 */
public interface BlockReader {
   int getBlock(int x, int y, int z);

   int getFluidId(int x, int y, int z);
}
