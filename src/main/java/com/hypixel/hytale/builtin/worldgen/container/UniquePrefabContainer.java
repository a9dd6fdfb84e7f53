package com.hypixel.hytale.builtin.worldgen.container;

import com.hypixel.hytale.builtin.worldgen.prefab.unique.UniquePrefabGenerator;

import javax.annotation.Nonnull;

/**
 * The unique prefabs of a zone, with the seed their placement draws from.
 */
public record UniquePrefabContainer(int seedOffset, @Nonnull UniquePrefabGenerator[] generators) {
}
