/*
 * Ignores the seed and the block coordinates; ZERO is a shared supplier of 0.0 for callers that
 * need no variation.
 */
package com.hypixel.hytale.procedurallib.supplier;

/**
 * The same double at every position.
 */
public record ConstantDoubleCoordinateHashSupplier(double value) implements IDoubleCoordinateHashSupplier {
   public static final ConstantDoubleCoordinateHashSupplier ZERO = new ConstantDoubleCoordinateHashSupplier(0.0);

   @Override
   public double get(int seed, int x, int y, int z) {
      return this.value;
   }
}
