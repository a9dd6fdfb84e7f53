/*
 * Common build contract for height-threshold configs: each implementation turns its decoded data
 * into an IHeightThresholdInterpreter, given the parent seed and prefab build context, and may
 * fail with a composition error.
 */
package com.hypixel.hytale.builtin.worldgen.assets.prefab;

import com.hypixel.hytale.procedurallib.condition.IHeightThresholdInterpreter;
import com.hypixel.hytale.procedurallib.json.SeedResource;
import com.hypixel.hytale.procedurallib.json.SeedString;
import com.hypixel.hytale.server.core.universe.world.worldgen.WorldGenCompositionException;

import javax.annotation.Nonnull;

public interface HeightThresholdValue {
   @Nonnull
   IHeightThresholdInterpreter build(@Nonnull SeedString<? extends SeedResource> parentSeed, @Nonnull PrefabPatternAsset.BuildContext context) throws WorldGenCompositionException;
}
