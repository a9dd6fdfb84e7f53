/*
 * Uses the calling thread's ThreadLocalRandom, so calls from many threads share no generator.
 */
package com.hypixel.hytale.math.random;

import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;

/**
 * Random draws that {@link java.util.Random} does not offer directly.
 */
public final class RandomExtra {
   private RandomExtra() {
   }

   /**
    * A value drawn uniformly from [range[0], range[1]); range[0] when the range is empty.
    */
   public static double randomRange(@Nonnull double[] range) {
      double min = range[0];
      double max = range[1];
      // nextDouble(min, max) throws unless min < max, hence the check. Array elements after the
      // second are ignored.
      return max > min ? ThreadLocalRandom.current().nextDouble(min, max) : min;
   }
}
