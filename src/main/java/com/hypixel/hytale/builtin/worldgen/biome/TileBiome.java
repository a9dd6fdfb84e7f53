/*
 * A biome that adds a weight and a size modifier to the shared biome data. BiomePatternGenerator
 * takes tile biomes from its weighted map and falls back to the first of them when no pick is
 * made.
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
 * A biome that fills the cells of a zone's biome pattern, picked by weight.
 */
public class TileBiome extends Biome {
   /**
    * One zero-length array shared by all users, since an empty array has no elements to change.
    */
   public static final TileBiome[] EMPTY_ARRAY = new TileBiome[0];
   /**
    * Meaningful only relative to the weights of the zone's other tile biomes.
    */
   private final double weight;
   private final double sizeModifier;

   /**
    * Weight and sizeModifier are stored as given; neither is range-checked here.
    */
   public TileBiome(
      int id,
      @Nonnull String name,
      @Nonnull BiomeInterpolation interpolation,
      @Nonnull IHeightThresholdInterpreter heightThreshold,
      @Nonnull CoverContainer covers,
      @Nonnull LayerContainer layers,
      @Nullable PrefabContainer prefabs,
      @Nonnull TintContainer tint,
      @Nonnull EnvironmentContainer environment,
      @Nonnull WaterContainer water,
      @Nonnull FadeContainer fade,
      @Nullable NoiseProperty heightmapNoise,
      double weight,
      double sizeModifier,
      int mapColor
   ) {
      super(id, name, interpolation, heightThreshold, covers, layers, prefabs, tint, environment, water, fade, heightmapNoise, mapColor);
      this.weight = weight;
      this.sizeModifier = sizeModifier;
   }

   public double getWeight() {
      return this.weight;
   }
}
