package com.hypixel.hytale.builtin.worldgen.prefab.unique;

import com.hypixel.hytale.builtin.worldgen.loader.WorldGenPrefabSupplier;
import com.hypixel.hytale.builtin.worldgen.prefab.PrefabCategory;
import com.hypixel.hytale.common.map.IWeightedMap;

import javax.annotation.Nonnull;

/**
 * One unique prefab of a zone: which prefabs it picks from and where it may be placed.
 */
public record UniquePrefabGenerator(
   @Nonnull String name,
   @Nonnull PrefabCategory category,
   @Nonnull IWeightedMap<WorldGenPrefabSupplier> prefabs,
   @Nonnull UniquePrefabConfiguration configuration,
   int zoneId
) {
}
