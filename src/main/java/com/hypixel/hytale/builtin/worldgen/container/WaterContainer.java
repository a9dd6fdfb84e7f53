/*
 * Describes a biome's water as masked entries. Each gives a block id and a fluid id to place
 * between noise-driven minimum and maximum heights.
 */
package com.hypixel.hytale.builtin.worldgen.container;

import com.hypixel.hytale.procedurallib.condition.ICoordinateCondition;
import com.hypixel.hytale.procedurallib.supplier.DoubleRangeNoiseSupplier;

import javax.annotation.Nonnull;

/**
 * A biome's water: each entry fills the empty blocks of a column between its min and max height
 * with its block and fluid, where its mask holds.
 */
public record WaterContainer(@Nonnull Entry[] entries) {
   /**
    * The min and max are noise suppliers, so the water span can differ from column to column.
    */
   public record Entry(
      int block, int fluid, @Nonnull DoubleRangeNoiseSupplier min, @Nonnull DoubleRangeNoiseSupplier max, @Nonnull ICoordinateCondition mapCondition
   ) {
   }
}
