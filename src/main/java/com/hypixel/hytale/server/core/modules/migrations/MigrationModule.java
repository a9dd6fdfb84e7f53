package com.hypixel.hytale.server.core.modules.migrations;

import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.component.SystemType;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;

/**
 * The chunk migration module: it owns the system types chunk migrations register under.
 */
public class MigrationModule extends JavaPlugin {
   @Nonnull
   public static final PluginManifest MANIFEST = PluginManifest.corePlugin(MigrationModule.class).build();
   private static final SystemType<ChunkStore, ChunkColumnSplitterSystem> CHUNK_COLUMN_SPLITTER_SYSTEM = ChunkStore.REGISTRY.registerSystemType(
      ChunkColumnSplitterSystem.class
   );
   private static MigrationModule instance;

   public MigrationModule(@Nonnull JavaPluginInit init) {
      super(init);
      instance = this;
   }

   public static MigrationModule get() {
      return instance;
   }

   @Nonnull
   public SystemType<ChunkStore, ChunkColumnSplitterSystem> getChunkColumnSplitterSystem() {
      return CHUNK_COLUMN_SPLITTER_SYSTEM;
   }
}
