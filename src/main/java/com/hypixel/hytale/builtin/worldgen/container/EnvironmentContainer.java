/*
 * Holds a biome's environment choices as a default entry plus masked entries. Each picks, by
 * noise, among weighted environment indices.
 */
package com.hypixel.hytale.builtin.worldgen.container;

import com.hypixel.hytale.common.map.IWeightedMap;
import com.hypixel.hytale.procedurallib.condition.ICoordinateCondition;
import com.hypixel.hytale.procedurallib.property.NoiseProperty;

import javax.annotation.Nonnull;

/**
 * A biome's environments: the first entry whose mask holds in a column, else the default; the
 * noise picks among an entry's weighted environment indices.
 */
public record EnvironmentContainer(@Nonnull DefaultEnvironmentContainerEntry defaultEntry, @Nonnull EnvironmentContainerEntry[] entries) {
   public record DefaultEnvironmentContainerEntry(@Nonnull IWeightedMap<Integer> environments, @Nonnull NoiseProperty noise) {
   }

   /**
    * Unlike the default entry, each masked entry has its own map condition, which decides whether
    * it applies in a column.
    */
   public record EnvironmentContainerEntry(@Nonnull IWeightedMap<Integer> environments, @Nonnull NoiseProperty noise, @Nonnull ICoordinateCondition mapCondition) {
      /**
       * A shared zero-length array for a container that has only the default.
       */
      public static final EnvironmentContainerEntry[] EMPTY_ARRAY = new EnvironmentContainerEntry[0];
   }
}
