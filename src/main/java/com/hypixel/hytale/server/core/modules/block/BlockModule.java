package com.hypixel.hytale.server.core.modules.block;

import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.map.BlockTypeAssetMap;
import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.component.SystemType;
import com.hypixel.hytale.component.system.HolderSystem;
import com.hypixel.hytale.server.core.asset.HytaleAssetStore;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * The blocks of the worlds: registers the block type asset store, in which the empty block always has id 0.
 */
public class BlockModule extends JavaPlugin {
   @Nonnull
   public static final PluginManifest MANIFEST = PluginManifest.corePlugin(BlockModule.class).build();
   private static BlockModule instance;
   private SystemType<ChunkStore, BlockModule.MigrationSystem> migrationSystemType;

   public BlockModule(@Nonnull JavaPluginInit init) {
      super(init);
      instance = this;
   }

   public static BlockModule get() {
      return instance;
   }

   @Override
   @SuppressWarnings("unchecked")
   protected void setup() {
      AssetStore<String, BlockType, BlockTypeAssetMap<String, BlockType>> store = (AssetStore<String, BlockType, BlockTypeAssetMap<String, BlockType>>) this.getAssetRegistry()
         .register(
            HytaleAssetStore.builder(BlockType.class, new BlockTypeAssetMap<>(BlockType[]::new))
               .setPath("BlockTypes")
               .setCodec(BlockType.CODEC)
               .setKeyFunction(BlockType::getId)
               .build()
         );
      store.loadAssets(PluginManifest.CORE_GROUP, List.of(BlockType.EMPTY));
      this.migrationSystemType = this.getChunkStoreRegistry().registerSystemType(BlockModule.MigrationSystem.class);
   }

   public SystemType<ChunkStore, BlockModule.MigrationSystem> getMigrationSystemType() {
      return this.migrationSystemType;
   }

   /**
    * A system that upgrades stored block component holders as their sections are migrated.
    */
   public abstract static class MigrationSystem extends HolderSystem<ChunkStore> {
   }
}
