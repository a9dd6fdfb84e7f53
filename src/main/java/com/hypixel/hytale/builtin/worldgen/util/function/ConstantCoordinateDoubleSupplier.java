/*
 * Supplies one fixed value and ignores the seed and coordinates; DEFAULT_ZERO is a shared instance
 * for zero.
 */
package com.hypixel.hytale.builtin.worldgen.util.function;

/**
 * The same value in every column.
 */
public record ConstantCoordinateDoubleSupplier(double value) implements ICoordinateDoubleSupplier {
   public static final ConstantCoordinateDoubleSupplier DEFAULT_ZERO = new ConstantCoordinateDoubleSupplier(0.0);

   @Override
   public double get(int seed, int x, int z) {
      return this.value;
   }
}
