/*
 * Holds the built parts of one zone, plus two records for zones placed only once. UniqueEntry
 * describes a placement request in mask pixels and colors. UniqueCandidate is the placed result in
 * world blocks, which ZonePatternGenerator checks before it looks at the mask colors.
 */
package com.hypixel.hytale.builtin.worldgen.zone;

import com.hypixel.hytale.builtin.worldgen.biome.BiomePatternGenerator;
import com.hypixel.hytale.builtin.worldgen.cave.CaveGenerator;
import com.hypixel.hytale.builtin.worldgen.container.UniquePrefabContainer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A built zone: its biomes, caves (null for none) and unique prefabs. The id is its index in the
 * world's zone list.
 */
public record Zone(
   int id,
   @Nonnull String name,
   @Nonnull ZoneDiscoveryConfig discoveryConfig,
   @Nullable CaveGenerator caveGenerator,
   @Nonnull BiomePatternGenerator biomePatternGenerator,
   @Nonnull UniquePrefabContainer uniquePrefabContainer
) {
   /**
    * A zone that appears once: a circle of the radius, with color rgb, placed inside a region whose
    * color is one of the parent colors and at least padding pixels from other colors.
    */
   public record UniqueEntry(@Nonnull Zone zone, int rgb, @Nonnull int[] parentRgbs, int radius, int padding) {
   }

   /**
    * Where a unique zone was placed: a circle of the radius, in blocks, around (x, z).
    */
   public record UniqueCandidate(@Nonnull Zone zone, double x, double z, double radius) {
      public boolean contains(double x, double z) {
         double dx = x - this.x;
         double dz = z - this.z;
         // Compares squared distances, so no square root is needed, and a point on the edge counts
         // as inside. Example: centre (0, 0), radius 5, point (3, 4) gives 9 + 16 = 25 <= 25, so
         // the point is inside.
         return dx * dx + dz * dz <= this.radius * this.radius;
      }
   }
}
