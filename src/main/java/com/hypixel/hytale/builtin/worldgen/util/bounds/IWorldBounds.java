/*
 * Exposes the inclusive low and high block coordinates of a box on each axis.
 */
package com.hypixel.hytale.builtin.worldgen.util.bounds;

/**
 * An axis-aligned box of world blocks, bounds inclusive.
 */
public interface IWorldBounds {
   int getLowBoundX();

   int getLowBoundY();

   int getLowBoundZ();

   int getHighBoundX();

   int getHighBoundY();

   int getHighBoundZ();
}
