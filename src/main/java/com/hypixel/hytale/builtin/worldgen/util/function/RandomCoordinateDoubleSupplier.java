/*
 * Turns the seed and column into a noise value through GeneralNoise.random and lets the range map
 * that value to a double, so a column's value depends only on seed, x and z.
 */
package com.hypixel.hytale.builtin.worldgen.util.function;

import com.hypixel.hytale.procedurallib.logic.GeneralNoise;
import com.hypixel.hytale.procedurallib.supplier.IDoubleRange;

import javax.annotation.Nonnull;

/**
 * A value from the range per column, picked by the coordinate hash.
 */
public record RandomCoordinateDoubleSupplier(@Nonnull IDoubleRange range) implements ICoordinateDoubleSupplier {
   @Override
   public double get(int seed, int x, int z) {
      return this.range.getValue(GeneralNoise.random(seed, x, z));
   }
}
