/*
 * Density that ignores the context and always returns the value fixed at construction.
 * DensityAsset uses it with 0 when an asset has no inputs.
 */
package com.hypixel.hytale.builtin.hytalegenerator.density;

import javax.annotation.Nonnull;

/**
 * The same value everywhere.
 */
public class ConstantValueDensity extends Density {
   private final double value;

   public ConstantValueDensity(double value) {
      this.value = value;
   }

   @Override
   public double evaluate(@Nonnull Density.Context context) {
      return this.value;
   }
}
