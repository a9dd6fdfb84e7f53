/*
 * Holds biome blending settings; DEFAULT has a radius of 0 and no per-biome overrides.
 */
package com.hypixel.hytale.builtin.worldgen.biome;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import javax.annotation.Nonnull;

/**
 * How far around a biome its terrain blends with its neighbours: a default radius and squared
 * radii for single biome ids.
 */
public record BiomeInterpolation(int defaultRadius, @Nonnull Int2IntMap radii2) {
   public static final BiomeInterpolation DEFAULT = new BiomeInterpolation(0, new Int2IntOpenHashMap());

   @Nonnull
   public static BiomeInterpolation create(int defaultRadius, @Nonnull Int2IntOpenHashMap radii2) {
      // Wraps the given map without copying it, so later changes to the map show in the record.
      return new BiomeInterpolation(defaultRadius, radii2);
   }
}
