/*
 * Computes each column's zone color from noises instead of an image. The column is randomized and
 * snapped to a grid point. The continent, temperature and intensity noises read there choose the
 * climate and which of its colors to return. Unique zones come as fixed circles rather than
 * sampled pixels.
 */
package com.hypixel.hytale.builtin.worldgen.climate;

import com.hypixel.hytale.builtin.worldgen.chunk.MaskProvider;
import com.hypixel.hytale.builtin.worldgen.zone.Zone;
import com.hypixel.hytale.procedurallib.logic.cell.CellPoint;
import com.hypixel.hytale.procedurallib.random.ICoordinateRandomizer;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Zone colors from climate noises: the continent noise decides ocean, shallow ocean, shore,
 * land or island, and temperature and intensity pick the climate whose colors are used.
 */
public final class ClimateMaskProvider extends MaskProvider {
   @Nonnull
   private final ICoordinateRandomizer randomizer;
   @Nonnull
   private final ClimateNoise noise;
   @Nonnull
   private final ClimateGraph graph;
   @Nonnull
   private final UniqueClimateGenerator unique;

   public ClimateMaskProvider(
      @Nonnull ICoordinateRandomizer randomizer, @Nonnull ClimateNoise noise, @Nonnull ClimateGraph graph, @Nonnull UniqueClimateGenerator unique
   ) {
      // No image zoom: getFuzzyZoom returns null for this provider, and colors come only from the
      // overridden get.
      super(null);
      this.randomizer = randomizer;
      this.noise = noise;
      this.graph = graph;
      this.unique = unique;
   }

   @Nonnull
   public ClimateGraph getGraph() {
      return this.graph;
   }

   @Nonnull
   public UniqueClimateGenerator.Entry[] getUniqueZoneEntries() {
      return this.unique.entries();
   }

   /**
    * Each unique zone is placed as a circle of its radius at its origin.
    */
   @Nonnull
   public Zone.UniqueCandidate[] getUniqueZoneCandidates(@Nonnull Map<String, Zone> zonesByName) {
      UniqueClimateGenerator.Entry[] entries = this.unique.entries();
      Zone.UniqueCandidate[] candidates = new Zone.UniqueCandidate[entries.length];

      for (int i = 0; i < entries.length; i++) {
         UniqueClimateGenerator.Entry entry = entries[i];
         // The origin's y is used as world z, and a name missing from the map gives a candidate
         // with a null zone. The result has the entries' order and length, and the radius is used
         // unscaled.
         candidates[i] = new Zone.UniqueCandidate(zonesByName.get(entry.zone()), entry.origin().x, entry.origin().y, entry.radius());
      }

      return candidates;
   }

   @Override
   public int get(int seed, double x, double z) {
      // The randomized position, not the column itself, decides which grid point is nearest.
      double rx = this.randomizer.randomX(seed, x, z);
      double rz = this.randomizer.randomZ(seed, x, z);
      // All noises are read at the grid point, so every column that snaps to the same point gets
      // the same color.
      CellPoint point = this.noise.grid().nearest(seed, rx, rz);
      double continent = this.noise.continent().get(seed, point.x, point.z);
      ClimateType type = this.graph.getType(this.noise.temperature().get(seed, point.x, point.z), this.noise.intensity().get(seed, point.x, point.z));
      ClimateNoise.Thresholds thresholds = this.noise.thresholds();
      // The island test only picks which color set to use; the land, shore and ocean split below
      // still applies to it.
      ClimateColor color = continent >= thresholds.island() ? type.island : type.color;
      // With land 0.5, beachSize 0.05 and shallowOceanSize 0.1, a continent value of 0.6 is land,
      // 0.52 is shore, 0.45 is shallow ocean and 0.3 is ocean.
      if (continent >= thresholds.land() + thresholds.beachSize()) {
         return color.land;
      } else if (continent >= thresholds.land()) {
         return color.shore;
      } else {
         return continent >= thresholds.land() - thresholds.shallowOceanSize() ? color.shallowOcean : color.ocean;
      }
   }
}
