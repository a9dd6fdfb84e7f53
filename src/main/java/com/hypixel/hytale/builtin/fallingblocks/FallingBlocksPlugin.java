/*
 * Core plugin whose setup adds the Place and Break impact types to FallingBlockImpact's codec
 * registry, each under its own ID with its class and codec. Its manifest declares BlockModule as a
 * dependency.
 */
package com.hypixel.hytale.builtin.fallingblocks;

import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.fallingblocks.FallingBlockImpact;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;

import javax.annotation.Nonnull;

/**
 * Registers the falling block impacts: {@code Place} and {@code Break}.
 */
public class FallingBlocksPlugin extends JavaPlugin {
   @Nonnull
   public static final PluginManifest MANIFEST = PluginManifest.corePlugin(FallingBlocksPlugin.class).depends(BlockModule.class).build();

   public FallingBlocksPlugin(@Nonnull JavaPluginInit init) {
      super(init);
   }

   @Override
   protected void setup() {
      // Each call maps an impact's ID to its class and codec, so data that names that ID decodes
      // into that impact.
      this.getCodecRegistry(FallingBlockImpact.CODEC).register(PlaceFallingBlockImpact.ID, PlaceFallingBlockImpact.class, PlaceFallingBlockImpact.CODEC);
      this.getCodecRegistry(FallingBlockImpact.CODEC).register(BreakFallingBlockImpact.ID, BreakFallingBlockImpact.class, BreakFallingBlockImpact.CODEC);
   }
}
