/*
 * Holds a biome's tint choices as a default entry plus an ordered list of masked entries. Each
 * picks, by noise, a color from its weighted colors.
 */
package com.hypixel.hytale.builtin.worldgen.container;

import com.hypixel.hytale.common.map.IWeightedMap;
import com.hypixel.hytale.procedurallib.condition.ICoordinateCondition;
import com.hypixel.hytale.procedurallib.property.NoiseProperty;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * A biome's tint colors: the first entry whose mask holds in a column, else the default; the
 * noise picks among an entry's weighted colors.
 */
public record TintContainer(@Nonnull DefaultTintContainerEntry defaultEntry, @Nonnull List<TintContainerEntry> entries) {
   public record DefaultTintContainerEntry(@Nonnull IWeightedMap<Integer> colors, @Nonnull NoiseProperty noise) {
   }

   public record TintContainerEntry(@Nonnull IWeightedMap<Integer> colors, @Nonnull NoiseProperty noise, @Nonnull ICoordinateCondition mapCondition) {
   }
}
