/*
 * A per-build holder passed along the seed chain, so every asset built with the same resource
 * reuses one prefab loader and one mask registry instead of creating its own.
 */
package com.hypixel.hytale.builtin.worldgen;

import com.hypixel.hytale.builtin.worldgen.loader.WorldGenPrefabLoader;
import com.hypixel.hytale.builtin.worldgen.loader.prefab.BlockPlacementMaskRegistry;
import com.hypixel.hytale.procedurallib.json.SeedResource;

import javax.annotation.Nonnull;

/**
 * The state one asset-backed generator build shares along its seeds: the prefab loader and the
 * shared replacement masks.
 */
public final class SeedStringResource implements SeedResource {
   /**
    * Both are created with the resource and never replaced; the getters always return these same
    * instances.
    */
   @Nonnull
   private final WorldGenPrefabLoader loader = new WorldGenPrefabLoader();
   @Nonnull
   private final BlockPlacementMaskRegistry blockMaskRegistry = new BlockPlacementMaskRegistry();

   @Nonnull
   public WorldGenPrefabLoader getLoader() {
      return this.loader;
   }

   @Nonnull
   public BlockPlacementMaskRegistry getBlockMaskRegistry() {
      return this.blockMaskRegistry;
   }
}
