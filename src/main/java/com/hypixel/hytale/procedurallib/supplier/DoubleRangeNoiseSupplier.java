/*
 * Turns a noise field into values from a range by using the noise at a position as the range's
 * factor.
 */
package com.hypixel.hytale.procedurallib.supplier;

import com.hypixel.hytale.procedurallib.property.NoiseProperty;

import javax.annotation.Nonnull;

/**
 * A value per column: the noise at the column picks the value from the range.
 */
public final class DoubleRangeNoiseSupplier {
   @Nonnull
   private final IDoubleRange range;
   @Nonnull
   private final NoiseProperty noise;

   public DoubleRangeNoiseSupplier(@Nonnull IDoubleRange range, @Nonnull NoiseProperty noise) {
      this.range = range;
      this.noise = noise;
   }

   /**
    * There is no y input, so every height in a column gets the same value.
    */
   public double get(int seed, double x, double z) {
      return this.range.getValue(this.noise.get(seed, x, z));
   }
}
