/*
 * Registers the three chunk migration system types with the chunk store registry when the class
 * loads, and on setup adds the RocksDB provider to the chunk storage provider codec. The instance
 * getters hand out those shared types so migration systems can be registered under them.
 */
package com.hypixel.hytale.server.core.modules.migrations;

import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.component.SystemType;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.provider.IChunkStorageProvider;
import com.hypixel.hytale.server.core.universe.world.storage.provider.RocksDbChunkStorageProvider;

import javax.annotation.Nonnull;

/**
 * The chunk migration module: it owns the system types chunk migrations register under, and registers the RocksDB
 * chunk storage (codec id "RocksDb") that worlds store in and migrate their chunks to.
 */
public class MigrationModule extends JavaPlugin {
   @Nonnull
   public static final PluginManifest MANIFEST = PluginManifest.corePlugin(MigrationModule.class).build();
   /**
    * Static, so each type is registered once when the class loads rather than per module instance;
    * the getters below return these same objects.
    */
   private static final SystemType<ChunkStore, ChunkColumnSplitterSystem> CHUNK_COLUMN_SPLITTER_SYSTEM = ChunkStore.REGISTRY.registerSystemType(
      ChunkColumnSplitterSystem.class
   );
   private static final SystemType<ChunkStore, ChunkColumnMigrationSystem> CHUNK_COLUMN_MIGRATION_SYSTEM = ChunkStore.REGISTRY.registerSystemType(
      ChunkColumnMigrationSystem.class
   );
   private static final SystemType<ChunkStore, ChunkSectionMigrationSystem> CHUNK_SECTION_MIGRATION_SYSTEM = ChunkStore.REGISTRY.registerSystemType(
      ChunkSectionMigrationSystem.class
   );
   /**
    * Set by the constructor; get returns null until the module is built.
    */
   private static MigrationModule instance;

   public MigrationModule(@Nonnull JavaPluginInit init) {
      super(init);
      instance = this;
   }

   public static MigrationModule get() {
      return instance;
   }

   @Override
   protected void setup() {
      // Puts the RocksDB provider into IChunkStorageProvider.CODEC under its ID, so a storage
      // config naming that ID decodes to it.
      this.getCodecRegistry(IChunkStorageProvider.CODEC)
         .register(RocksDbChunkStorageProvider.ID, RocksDbChunkStorageProvider.class, RocksDbChunkStorageProvider.CODEC);
   }

   @Nonnull
   public SystemType<ChunkStore, ChunkColumnSplitterSystem> getChunkColumnSplitterSystem() {
      return CHUNK_COLUMN_SPLITTER_SYSTEM;
   }

   @Nonnull
   public SystemType<ChunkStore, ChunkColumnMigrationSystem> getChunkColumnMigrationSystem() {
      return CHUNK_COLUMN_MIGRATION_SYSTEM;
   }

   @Nonnull
   public SystemType<ChunkStore, ChunkSectionMigrationSystem> getChunkSectionMigrationSystem() {
      return CHUNK_SECTION_MIGRATION_SYSTEM;
   }
}
