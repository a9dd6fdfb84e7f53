/*
 * Decides which biome covers a column. generateBiomeAt first finds the tile biome of the column's
 * nearest cell point. The custom biomes, taken in array order, then replace it when their
 * generator accepts both the column and the tile's id. The biomes array gathers all of them once,
 * for callers that need the full set.
 */
package com.hypixel.hytale.builtin.worldgen.biome;

import com.hypixel.hytale.builtin.worldgen.zone.ZoneGeneratorResult;
import com.hypixel.hytale.common.map.IWeightedMap;
import com.hypixel.hytale.math.util.FastRandom;
import com.hypixel.hytale.procedurallib.logic.cell.CellPoint;
import com.hypixel.hytale.procedurallib.logic.point.IPointGenerator;

import javax.annotation.Nonnull;

/**
 * The biomes of a zone: each cell of the point generator gets a tile biome picked by weight from
 * the cell's hash; custom biomes (in priority order) override the tile where their generator
 * accepts the column.
 */
public final class BiomePatternGenerator {
   @Nonnull
   private final IPointGenerator pointGenerator;
   @Nonnull
   private final IWeightedMap<TileBiome> tileBiomes;
   @Nonnull
   private final CustomBiome[] customBiomes;
   @Nonnull
   private final Biome[] biomes;

   public BiomePatternGenerator(@Nonnull IPointGenerator pointGenerator, @Nonnull IWeightedMap<TileBiome> tileBiomes, @Nonnull CustomBiome[] customBiomes) {
      this.pointGenerator = pointGenerator;
      this.tileBiomes = tileBiomes;
      this.customBiomes = customBiomes;
      TileBiome[] tiles = tileBiomes.internalKeys();
      // Tile biomes come first, then custom biomes. With 3 tile and 2 custom biomes the array has
      // 5 entries, and the custom biomes sit at indices 3 and 4.
      this.biomes = new Biome[tiles.length + customBiomes.length];
      System.arraycopy(tiles, 0, this.biomes, 0, tiles.length);
      System.arraycopy(customBiomes, 0, this.biomes, tiles.length, customBiomes.length);
   }

   /**
    * Every tile and custom biome of the zone.
    */
   @Nonnull
   public Biome[] getBiomes() {
      return this.biomes;
   }

   @Nonnull
   public TileBiome getTileBiome(int seed, double x, double z) {
      CellPoint point = this.pointGenerator.nearest(seed, x, z);
      // Every column whose nearest point lies in the same cell gets the same hash, so the whole
      // cell shares one tile biome for a given seed. Folding in the seed lets other seeds pick
      // differently.
      long cell = (long)point.cellX * 0x9E3779B97F4A7C15L ^ (long)point.cellZ * 0xC2B2AE3D27D4EB4FL ^ seed;
      TileBiome biome = this.tileBiomes.get(new FastRandom(cell));
      // Falls back to the first tile biome when the weighted map yields none.
      return biome == null ? this.tileBiomes.internalKeys()[0] : biome;
   }

   @Nonnull
   public Biome generateBiomeAt(@Nonnull ZoneGeneratorResult zone, int seed, int x, int z) {
      TileBiome tile = this.getTileBiome(seed, x, z);

      // The first custom biome in array order that accepts the column wins, and no later ones are
      // tested.
      for (CustomBiome custom : this.customBiomes) {
         if (custom.getCustomBiomeGenerator().isValid(seed, x, z, tile.getId())) {
            return custom;
         }
      }

      return tile;
   }
}
