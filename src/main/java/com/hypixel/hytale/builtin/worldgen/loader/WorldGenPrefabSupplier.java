/*
 * Pairs a prefab's selection key with the path of its file. Several suppliers share one key when
 * that key names a folder.
 */
package com.hypixel.hytale.builtin.worldgen.loader;

import java.nio.file.Path;

import javax.annotation.Nonnull;

/**
 * One prefab a world-gen build may place: its selection key and the prefab file in the asset pack.
 */
public record WorldGenPrefabSupplier(@Nonnull String key, @Nonnull Path path) {
   public static final WorldGenPrefabSupplier[] EMPTY_ARRAY = new WorldGenPrefabSupplier[0];
}
