/*
 * The base of tile and custom biomes: an immutable bundle of per-biome generation data fixed at
 * construction. The subclasses add only how the biome is chosen. isSolid is the one computation
 * here; it shapes terrain by comparing the height threshold at a block against the column's
 * heightmap level.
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
 * A built biome: its terrain shape (the height threshold against the heightmap noise) and the
 * containers that fill and decorate it. The id is unique within one world's generator.
 */
public abstract class Biome {
   /**
    * Passed as tileBiomeId to CustomBiomeGenerator.isValid, so biome masks are written against
    * these ids.
    */
   private final int id;
   @Nonnull
   private final String name;
   @Nonnull
   private final BiomeInterpolation interpolation;
   @Nonnull
   private final IHeightThresholdInterpreter heightThreshold;
   @Nonnull
   private final CoverContainer covers;
   @Nonnull
   private final LayerContainer layers;
   /**
    * The only container allowed to be null.
    */
   @Nullable
   private final PrefabContainer prefabs;
   @Nonnull
   private final TintContainer tint;
   @Nonnull
   private final EnvironmentContainer environment;
   @Nonnull
   private final WaterContainer water;
   @Nonnull
   private final FadeContainer fade;
   @Nullable
   private final NoiseProperty heightmapNoise;
   private final int mapColor;

   /**
    * Every argument is stored as given, with no copying and no null checks.
    */
   protected Biome(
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
      int mapColor
   ) {
      this.id = id;
      this.name = name;
      this.interpolation = interpolation;
      this.heightThreshold = heightThreshold;
      this.covers = covers;
      this.layers = layers;
      this.prefabs = prefabs;
      this.tint = tint;
      this.environment = environment;
      this.water = water;
      this.fade = fade;
      this.heightmapNoise = heightmapNoise;
      this.mapColor = mapColor;
   }

   public int getId() {
      return this.id;
   }

   @Nonnull
   public String getName() {
      return this.name;
   }

   @Nonnull
   public CoverContainer getCoverContainer() {
      return this.covers;
   }

   @Nonnull
   public LayerContainer getLayerContainer() {
      return this.layers;
   }

   /**
    * Whether the block at height y of the column is solid terrain: the height threshold there
    * exceeds the heightmap noise of the column (0.5 without one).
    */
   public boolean isSolid(int seed, int x, int z, int y) {
      // The level depends only on the column, so it is the same for every y. Example: without a
      // heightmap, a threshold of 0.7 is solid and exactly 0.5 is not, because the test is strict.
      double level = this.heightmapNoise == null ? 0.5 : this.heightmapNoise.get(seed, x, z);
      return this.heightThreshold.getThreshold(seed, x, z, y) > level;
   }
}
