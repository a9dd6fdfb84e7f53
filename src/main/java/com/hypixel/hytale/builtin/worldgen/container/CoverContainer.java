/*
 * Holds a biome's cover entries. Each entry pairs a weighted map of block-and-offset parts with
 * map, height and parent-block conditions, a density and a flag for placing on water.
 */
package com.hypixel.hytale.builtin.worldgen.container;

import com.hypixel.hytale.builtin.worldgen.util.BlockFluidEntry;
import com.hypixel.hytale.common.map.IWeightedMap;
import com.hypixel.hytale.procedurallib.condition.IBlockFluidCondition;
import com.hypixel.hytale.procedurallib.condition.ICoordinateCondition;
import com.hypixel.hytale.procedurallib.condition.ICoordinateRndCondition;

import javax.annotation.Nonnull;

/**
 * The covers of a biome: blocks placed on top of the terrain (grass tufts, pebbles), each entry
 * where its map, height and parent-block conditions hold, at its density.
 */
public record CoverContainer(@Nonnull CoverContainerEntry[] entries) {
   /**
    * The weighted map chooses which part to place. The map, height and parent conditions and the
    * density are stored together here, so one entry carries everything needed to decide whether it
    * applies.
    */
   public record CoverContainerEntry(
      @Nonnull IWeightedMap<CoverContainerEntryPart> parts,
      @Nonnull ICoordinateCondition mapCondition,
      @Nonnull ICoordinateRndCondition heightCondition,
      @Nonnull IBlockFluidCondition parentCondition,
      double density,
      boolean onWater
   ) {
      /**
       * @param offset vertical offset from the top of the parent block
       */
      public record CoverContainerEntryPart(@Nonnull BlockFluidEntry entry, int offset) {
         public static final CoverContainerEntryPart[] EMPTY_ARRAY = new CoverContainerEntryPart[0];
      }
   }
}
