/*
 * Implemented by DoubleRange's constant, linear and threshold ranges.
 */
package com.hypixel.hytale.procedurallib.supplier;

import java.util.Random;

import javax.annotation.Nonnull;

/**
 * A range of doubles read by a factor in 0..1.
 */
public interface IDoubleRange {
   double getValue(double factor);

   default double getValue(@Nonnull Random random) {
      // nextDouble always returns less than 1, so a factor of exactly 1 never comes from here.
      return this.getValue(random.nextDouble());
   }
}
