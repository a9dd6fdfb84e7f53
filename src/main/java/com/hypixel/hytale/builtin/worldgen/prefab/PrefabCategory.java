/*
 * Names the category a prefab is filed under, with shared constants for no category and for unique
 * prefabs.
 */
package com.hypixel.hytale.builtin.worldgen.prefab;

import javax.annotation.Nonnull;

/**
 * The category a generated prefab is recorded under.
 */
public record PrefabCategory(@Nonnull String name) {
   public static final PrefabCategory NONE = new PrefabCategory("None");
   public static final PrefabCategory UNIQUE = new PrefabCategory("Unique");
}
