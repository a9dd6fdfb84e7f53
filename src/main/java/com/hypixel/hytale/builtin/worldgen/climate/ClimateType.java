/*
 * Describes one climate and measures how close a climate-space position lies to it. The nearest of
 * its points sets that distance, and child climates nest further climates inside it.
 */
package com.hypixel.hytale.builtin.worldgen.climate;

import javax.annotation.Nonnull;

/**
 * A climate: its colors on the continents and on islands, the points it claims in climate space
 * and its child climates, which split its area.
 */
public final class ClimateType {
   public static final ClimateType[] EMPTY_ARRAY = new ClimateType[0];
   @Nonnull
   public final String name;
   @Nonnull
   public final ClimateColor color;
   @Nonnull
   public final ClimateColor island;
   @Nonnull
   public final ClimatePoint[] points;
   @Nonnull
   public final ClimateType[] children;

   public ClimateType(@Nonnull String name, @Nonnull ClimateColor color, @Nonnull ClimateColor island, @Nonnull ClimatePoint[] points, @Nonnull ClimateType[] children) {
      this.name = name;
      this.color = color;
      this.island = island;
      this.points = points;
      this.children = children;
   }

   /**
    * Takes the smallest scaled distance over all points, so points scoring 4 and 1 give 1. With no
    * points the result stays positive infinity.
    */
   double distance2(double temperature, double intensity) {
      double best = Double.POSITIVE_INFINITY;

      for (ClimatePoint point : this.points) {
         best = Math.min(best, point.distance2(temperature, intensity));
      }

      return best;
   }
}
