/*
 * Snaps a temperature and intensity pair onto a grid and looks up the climate in two levels, first
 * the parents and then that parent's children.
 */
package com.hypixel.hytale.builtin.worldgen.climate;

import javax.annotation.Nonnull;

/**
 * The climates in temperature and intensity space (both 0..1): a position belongs to the parent
 * climate with the nearest point, then to that parent's child with the nearest point.
 */
public final class ClimateGraph {
   private final int resolution;
   @Nonnull
   private final ClimateType[] parents;
   @Nonnull
   private final ClimateGraph.FadeMode fadeMode;
   private final double fadeRadius;
   private final double fadeDistance;

   public ClimateGraph(int resolution, @Nonnull ClimateType[] parents, @Nonnull ClimateGraph.FadeMode fadeMode, double fadeRadius, double fadeDistance) {
      this.resolution = resolution;
      this.parents = parents;
      this.fadeMode = fadeMode;
      this.fadeRadius = fadeRadius;
      this.fadeDistance = fadeDistance;
   }

   @Nonnull
   public ClimateType[] getParents() {
      return this.parents;
   }

   /**
    * The climate at the position, snapped to the graph's resolution.
    */
   @Nonnull
   public ClimateType getType(double temperature, double intensity) {
      // Clamps to 0..1, then floors onto steps of 1/resolution: with resolution 10, 0.37 becomes
      // 0.3 and 1.0 stays 1.0, so nearby inputs share a climate.
      double t = Math.floor(Math.clamp(temperature, 0.0, 1.0) * this.resolution) / this.resolution;
      double i = Math.floor(Math.clamp(intensity, 0.0, 1.0) * this.resolution) / this.resolution;
      ClimateType type = nearest(this.parents, t, i);
      // A parent with no children is returned itself; otherwise only its own children compete, so
      // a child of another parent is never chosen even if it is closer.
      return type.children.length == 0 ? type : nearest(type.children, t, i);
   }

   @Nonnull
   private static ClimateType nearest(@Nonnull ClimateType[] types, double temperature, double intensity) {
      // Needs at least one type; only a strictly closer type replaces the best, so on a tie the
      // earlier one is kept.
      ClimateType best = types[0];
      double bestDistance = Double.POSITIVE_INFINITY;

      for (ClimateType type : types) {
         double distance = type.distance2(temperature, intensity);
         if (distance < bestDistance) {
            best = type;
            bestDistance = distance;
         }
      }

      return best;
   }

   /**
    * Which borders fade between climates.
    */
   public enum FadeMode {
      CHILDREN
   }
}
