/*
 * Groups the IDoubleRange implementations together with the shared ZERO and ONE constants; the
 * class itself cannot be instantiated.
 */
package com.hypixel.hytale.procedurallib.supplier;

import javax.annotation.Nonnull;

/**
 * The double ranges: a constant, an even span from min to max, and a table of values picked by
 * thresholds.
 */
public final class DoubleRange {
   public static final DoubleRange.Constant ZERO = new DoubleRange.Constant(0.0);
   public static final DoubleRange.Constant ONE = new DoubleRange.Constant(1.0);

   private DoubleRange() {
   }

   public record Constant(double value) implements IDoubleRange {
      @Override
      public double getValue(double factor) {
         return this.value;
      }
   }

   /**
    * Maps factor 0..1 linearly onto min..max.
    */
   public record Normal(double min, double max) implements IDoubleRange {
      @Override
      public double getValue(double factor) {
         // Min 2, max 6 and factor 0.25 give 3; factors outside 0..1 are not clamped, so a factor
         // of 1.5 gives 8.
         return this.min + (this.max - this.min) * factor;
      }
   }

   /**
    * Gives the value of the first threshold above the factor, or the last value when none is.
    */
   public record Multiple(@Nonnull double[] thresholds, @Nonnull double[] values) implements IDoubleRange {
      @Override
      public double getValue(double factor) {
         // With thresholds [0.3, 0.7] and values [a, b, c], a factor of 0.5 gives b and a factor
         // of 0.9 falls through to c. The values array must be non-empty and at least as long as
         // thresholds.
         for (int i = 0; i < this.thresholds.length; i++) {
            if (factor < this.thresholds[i]) {
               return this.values[i];
            }
         }

         return this.values[this.values.length - 1];
      }
   }
}
