/*
 * A functional interface for per-column values; each implementation decides whether the seed
 * matters.
 */
package com.hypixel.hytale.builtin.worldgen.util.function;

/**
 * A value per column, fixed by the seed.
 */
@FunctionalInterface
public interface ICoordinateDoubleSupplier {
   double get(int seed, int x, int z);
}
