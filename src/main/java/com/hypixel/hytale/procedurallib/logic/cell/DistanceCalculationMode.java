/*
 * Each constant wraps a ready PointDistanceFunction, so callers fetch it once and call it per
 * point. An offset of (3, 4) measures 5 Euclidean and 7 Manhattan.
 */
package com.hypixel.hytale.procedurallib.logic.cell;

import javax.annotation.Nonnull;

/**
 * The distance formulas a point search can use.
 */
public enum DistanceCalculationMode {
   EUCLIDEAN(Math::hypot),
   MANHATTAN((dx, dz) -> Math.abs(dx) + Math.abs(dz));

   @Nonnull
   private final PointDistanceFunction function;

   DistanceCalculationMode(@Nonnull PointDistanceFunction function) {
      this.function = function;
   }

   @Nonnull
   public PointDistanceFunction getFunction() {
      return this.function;
   }
}
