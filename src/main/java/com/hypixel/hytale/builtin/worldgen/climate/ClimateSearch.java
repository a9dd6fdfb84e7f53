/*
 * Groups the records that describe the continent, temperature, intensity and fade values a unique
 * zone looks for.
 */
package com.hypixel.hytale.builtin.worldgen.climate;

import javax.annotation.Nonnull;

/**
 * What a unique climate zone looks for in the climate noises.
 */
public final class ClimateSearch {
   private ClimateSearch() {
   }

   /**
    * A wanted value: the target, how far from it still counts, and how much it weighs.
    */
   public record Range(double target, double radius, double weight) {
      /**
       * Centred at 0.5 with radius 0.5, it spans 0 to 1 and carries zero weight.
       */
      public static final Range DEFAULT = new Range(0.5, 0.5, 0.0);
   }

   public record Rule(@Nonnull Range continent, @Nonnull Range temperature, @Nonnull Range intensity, @Nonnull Range fade) {
   }
}
