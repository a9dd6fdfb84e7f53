/*
 * Precomputes one threshold per integer height at build time, so each lookup is a single clamped
 * array read. Positions must ascend, and values must be at least as long as positions.
 */
package com.hypixel.hytale.procedurallib.condition;

import javax.annotation.Nonnull;

/**
 * Values given at ordered heights, interpolated linearly between them and held beyond the first
 * and last. Kept as a table of {@code length} heights from 0; heights outside it are clamped.
 */
public final class BasicHeightThresholdInterpreter implements IHeightThresholdInterpreter {
   @Nonnull
   private final float[] table;

   public BasicHeightThresholdInterpreter(@Nonnull int[] positions, @Nonnull float[] values, int length) {
      this.table = new float[length];
      // With no positions, every height keeps 0, the array's default value.
      if (positions.length == 0) {
         return;
      }

      int next = 0;

      for (int y = 0; y < length; y++) {
         // Moves next past every position at or below y, so positions[next - 1] <= y <
         // positions[next]. Since next only grows as y grows, the whole build is one pass.
         while (next < positions.length && positions[next] <= y) {
            next++;
         }

         if (next == 0) {
            this.table[y] = values[0];
         } else if (next == positions.length) {
            this.table[y] = values[positions.length - 1];
         } else {
            int from = positions[next - 1];
            // With positions {10, 20} and values {0, 1}, y = 15 gives t = 0.5 and a value of 0.5.
            // Heights below 10 take 0, and heights from 20 up take 1.
            float t = (float)(y - from) / (positions[next] - from);
            this.table[y] = values[next - 1] + (values[next] - values[next - 1]) * t;
         }
      }
   }

   @Override
   public double getThreshold(int seed, double x, double z, int y) {
      return this.table[Math.clamp(y, 0, this.table.length - 1)];
   }
}
