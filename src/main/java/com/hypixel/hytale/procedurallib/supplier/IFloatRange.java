/*
 * Implemented by FloatRange's constant and linear ranges.
 */
package com.hypixel.hytale.procedurallib.supplier;

import java.util.Random;

import javax.annotation.Nonnull;

/**
 * A range of floats read by a factor in 0..1.
 */
public interface IFloatRange {
   float getValue(float factor);

   default float getValue(@Nonnull Random random) {
      // nextFloat returns a value from 0 inclusive up to 1 exclusive.
      return this.getValue(random.nextFloat());
   }
}
