/*
 * Samples the noise in 2D for column queries and in 3D for block queries, so one mask serves both
 * forms; the condition judges the raw noise value.
 */
package com.hypixel.hytale.procedurallib.condition;

import com.hypixel.hytale.procedurallib.property.NoiseProperty;

import javax.annotation.Nonnull;

/**
 * Holds where the noise value meets the condition.
 */
public record NoiseMaskCondition(@Nonnull NoiseProperty noise, @Nonnull IDoubleCondition condition) implements ICoordinateCondition {
   @Override
   public boolean eval(int seed, int x, int z) {
      return this.condition.eval(this.noise.get(seed, x, z));
   }

   @Override
   public boolean eval(int seed, int x, int y, int z) {
      return this.condition.eval(this.noise.get(seed, x, y, z));
   }
}
