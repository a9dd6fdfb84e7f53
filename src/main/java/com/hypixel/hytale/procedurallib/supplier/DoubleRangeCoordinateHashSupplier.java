/*
 * Per-block values from a range: GeneralNoise.random of the seed and the integer position is
 * passed unchanged to the range as its factor.
 */
package com.hypixel.hytale.procedurallib.supplier;

import com.hypixel.hytale.procedurallib.logic.GeneralNoise;

import javax.annotation.Nonnull;

/**
 * A value from the range picked by the hash of the seed and the position.
 */
public record DoubleRangeCoordinateHashSupplier(@Nonnull IDoubleRange range) implements IDoubleCoordinateHashSupplier {
   @Override
   public double get(int seed, int x, int y, int z) {
      return this.range.getValue(GeneralNoise.random(seed, x, y, z));
   }
}
