/*
 * Static integer and double helpers for wrapping into a range, snapping down to steps, taking the
 * maximum of an array, and a smooth minimum.
 */
package com.hypixel.hytale.builtin.hytalegenerator.math;

import javax.annotation.Nonnull;

/**
 * Small numeric helpers shared by the generator.
 */
public class Calculator {
   /**
    * Wraps value into [0, range), also for negative values: wrap(-1, 8) is 7.
    */
   public static int wrap(int value, int range) {
      return Math.floorMod(value, range);
   }

   public static double wrap(double value, double range) {
      // Example: wrap(-1.5, 4) gives -1.5 - (-1) * 4 = 2.5.
      double wrapped = value - Math.floor(value / range) * range;
      // Rounding can land exactly on range for tiny negative values.
      return wrapped >= range ? 0.0 : wrapped;
   }

   /**
    * Rounds value down to a multiple of step: stepFloor(-1, 8) is -8.
    */
   public static int stepFloor(int value, int step) {
      // floorDiv rounds toward negative infinity, whereas / would round -1/8 toward zero and give
      // 0.
      return Math.floorDiv(value, step) * step;
   }

   public static int max(@Nonnull int[] values) {
      // An empty array gives Integer.MIN_VALUE.
      int max = Integer.MIN_VALUE;

      for (int value : values) {
         max = Math.max(max, value);
      }

      return max;
   }

   /**
    * Minimum of a and b with the corner rounded off where they are within range of each other
    * (polynomial smooth minimum). A range of 0 gives the plain minimum.
    */
   public static double smoothMin(double range, double a, double b) {
      if (range <= 0.0) {
         return Math.min(a, b);
      } else {
         // h falls from 1 when a equals b to 0 once they differ by range or more. Example: range
         // 4, a 1, b 2 gives h 0.75, so the result is 1 - 0.5625 * 4 * 0.25 = 0.4375.
         double h = Math.max(range - Math.abs(a - b), 0.0) / range;
         return Math.min(a, b) - h * h * range * 0.25;
      }
   }
}
