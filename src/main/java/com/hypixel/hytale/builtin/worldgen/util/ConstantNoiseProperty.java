/*
 * Implements a noise that ignores the seed and coordinates and returns its stored value, in both
 * 2D and 3D.
 */
package com.hypixel.hytale.builtin.worldgen.util;

import com.hypixel.hytale.procedurallib.property.NoiseProperty;

/**
 * A noise that has the same value everywhere.
 */
public record ConstantNoiseProperty(double value) implements NoiseProperty {
   /**
    * A zero-valued noise shared by every caller that needs one.
    */
   public static final ConstantNoiseProperty DEFAULT_ZERO = new ConstantNoiseProperty(0.0);

   @Override
   public double get(int seed, double x, double z) {
      return this.value;
   }

   @Override
   public double get(int seed, double x, double y, double z) {
      return this.value;
   }
}
