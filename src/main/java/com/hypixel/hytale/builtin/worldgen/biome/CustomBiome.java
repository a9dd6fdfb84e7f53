/*
 * A biome that carries, beside the shared biome data, the generator that decides where it replaces
 * a tile biome. BiomePatternGenerator.generateBiomeAt asks that generator for each column.
 */
package com.hypixel.hytale.builtin.worldgen.biome;

import com.hypixel.hytale.builtin.worldgen.container.CoverContainer;
import com.hypixel.hytale.builtin.worldgen.container.EnvironmentContainer;
import com.hypixel.hytale.builtin.worldgen.container.FadeContainer;
import com.hypixel.hytale.builtin.worldgen.container.LayerContainer;
import com.hypixel.hytale.builtin.worldgen.container.PrefabContainer;
import com.hypixel.hytale.builtin.worldgen.container.TintContainer;
import com.hypixel.hytale.builtin.worldgen.container.WaterContainer;
import com.hypixel.hytale.procedurallib.condition.IHeightThresholdInterpreter;
import com.hypixel.hytale.procedurallib.property.NoiseProperty;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A biome laid over tile biomes where its generator's noise passes its threshold.
 */
public class CustomBiome extends Biome {
   @Nonnull
   private final CustomBiomeGenerator customBiomeGenerator;

   /**
    * Unlike TileBiome it takes no weight: a custom biome is placed by its generator's noise and
    * threshold, not picked from the weighted map.
    */
   public CustomBiome(
      int id,
      @Nonnull String name,
      @Nonnull BiomeInterpolation interpolation,
      @Nonnull CustomBiomeGenerator customBiomeGenerator,
      @Nonnull IHeightThresholdInterpreter heightThreshold,
      @Nonnull CoverContainer covers,
      @Nonnull LayerContainer layers,
      @Nullable PrefabContainer prefabs,
      @Nonnull TintContainer tint,
      @Nonnull EnvironmentContainer environment,
      @Nonnull WaterContainer water,
      @Nonnull FadeContainer fade,
      @Nullable NoiseProperty heightmapNoise,
      int mapColor
   ) {
      super(id, name, interpolation, heightThreshold, covers, layers, prefabs, tint, environment, water, fade, heightmapNoise, mapColor);
      // Consulted only after the tile biome is known, because the generator's mask tests the
      // tile's id.
      this.customBiomeGenerator = customBiomeGenerator;
   }

   @Nonnull
   public CustomBiomeGenerator getCustomBiomeGenerator() {
      return this.customBiomeGenerator;
   }
}
