/*
 * Samples the column noise once per call and asks at most two child interpreters for the threshold
 * at the height, weighting them by where the noise falls between the keys. keys and interpreters
 * must have equal, non-zero length, and the keys must ascend.
 */
package com.hypixel.hytale.procedurallib.condition;

import com.hypixel.hytale.procedurallib.property.NoiseProperty;

import javax.annotation.Nonnull;

/**
 * Picks among height thresholds by the noise in the column: the keys are ordered noise values,
 * one per threshold, and a value between two keys blends their thresholds linearly.
 */
public final class NoiseHeightThresholdInterpreter implements IHeightThresholdInterpreter {
   @Nonnull
   private final NoiseProperty noise;
   @Nonnull
   private final float[] keys;
   @Nonnull
   private final IHeightThresholdInterpreter[] interpreters;

   public NoiseHeightThresholdInterpreter(@Nonnull NoiseProperty noise, @Nonnull float[] keys, @Nonnull IHeightThresholdInterpreter[] interpreters) {
      this.noise = noise;
      this.keys = keys;
      this.interpreters = interpreters;
   }

   @Override
   public double getThreshold(int seed, double x, double z, int y) {
      double value = this.noise.get(seed, x, z);
      int last = this.keys.length - 1;
      // Noise at or beyond an outer key uses the first or the last interpreter alone, so only one
      // child is queried.
      if (value <= this.keys[0]) {
         return this.interpreters[0].getThreshold(seed, x, z, y);
      } else if (value >= this.keys[last]) {
         return this.interpreters[last].getThreshold(seed, x, z, y);
      } else {
         int i = 1;

         // Stops at the first key above the value. Because the outer checks ensure keys[last] is
         // above it, i never passes the last index.
         while (value >= this.keys[i]) {
            i++;
         }

         // With keys {0, 1} and noise 0.25, t is 0.25, so thresholds of 0.2 below and 0.6 above
         // blend to 0.3.
         double t = (value - this.keys[i - 1]) / (this.keys[i] - this.keys[i - 1]);
         double from = this.interpreters[i - 1].getThreshold(seed, x, z, y);
         return from + (this.interpreters[i].getThreshold(seed, x, z, y) - from) * t;
      }
   }
}
