/*
 * A non-instantiable holder for two threshold records: Single tests one half-open span, and
 * Multiple accepts what any of its spans accepts.
 */
package com.hypixel.hytale.procedurallib.condition;

import javax.annotation.Nonnull;

/**
 * Thresholds as spans: a span takes its lower bound and excludes its upper bound.
 */
public final class DoubleThreshold {
   private DoubleThreshold() {
   }

   /**
    * Single(0, 1) accepts 0 and 0.5 but not 1. A span with lower >= upper, or a NaN value, accepts
    * nothing.
    */
   public record Single(double lower, double upper) implements IDoubleThreshold {
      @Override
      public boolean eval(double value) {
         return value >= this.lower && value < this.upper;
      }
   }

   /**
    * Accepts a value that any of its spans accepts.
    */
   public record Multiple(@Nonnull DoubleThreshold.Single[] thresholds) implements IDoubleThreshold {
      @Override
      public boolean eval(double value) {
         for (DoubleThreshold.Single threshold : this.thresholds) {
            if (threshold.eval(value)) {
               return true;
            }
         }

         // An empty array accepts no value.
         return false;
      }
   }
}
