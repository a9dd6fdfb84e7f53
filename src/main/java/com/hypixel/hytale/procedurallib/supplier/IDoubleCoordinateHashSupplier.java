/*
 * Sampled at integer block coordinates, unlike the noise-driven supplier, which takes doubles.
 */
package com.hypixel.hytale.procedurallib.supplier;

/**
 * A double fixed by a seed and a block position.
 */
public interface IDoubleCoordinateHashSupplier {
   double get(int seed, int x, int y, int z);
}
