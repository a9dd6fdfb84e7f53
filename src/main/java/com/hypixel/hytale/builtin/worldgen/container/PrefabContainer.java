package com.hypixel.hytale.builtin.worldgen.container;

import com.hypixel.hytale.builtin.worldgen.loader.WorldGenPrefabSupplier;
import com.hypixel.hytale.builtin.worldgen.prefab.PrefabPatternGenerator;
import com.hypixel.hytale.common.map.IWeightedMap;

import javax.annotation.Nonnull;

/**
 * The prefab patterns of a biome: each entry's weighted prefabs placed by its pattern generator.
 */
public record PrefabContainer(@Nonnull PrefabContainerEntry[] entries) {
   /**
    * @param environment environment index, Integer.MIN_VALUE for none
    */
   public record PrefabContainerEntry(@Nonnull IWeightedMap<WorldGenPrefabSupplier> prefabs, @Nonnull PrefabPatternGenerator generator, int environment) {
   }
}
