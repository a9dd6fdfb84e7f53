/*
 * A core plugin with no dependencies, reached through the static get, which returns whatever the
 * constructor stored (null before the plugin is built). All the work happens in setup. It builds
 * one shared set of section-ticking component types and registers every chunk-store system against
 * this plugin's chunk-store registry. It then registers the gameplay config asset store. The two
 * component getters only hand back constants held by ChunkStore, so they work the same before and
 * after setup.
 */
package com.hypixel.hytale.server.core.modules;

import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.component.ComponentRegistryProxy;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.asset.HytaleAssetStore;
import com.hypixel.hytale.server.core.asset.type.gameplay.GameplayConfig;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.heightmap.HeightmapColumn;
import com.hypixel.hytale.server.core.universe.world.chunk.heightmap.HeightmapSystems;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.ChunkSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkGrid;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.component.ChunkGridSystems;
import com.hypixel.hytale.server.core.universe.world.storage.component.ChunkSavingSystems;
import com.hypixel.hytale.server.core.universe.world.storage.component.SectionSavingSystem;
import com.hypixel.hytale.server.core.universe.world.storage.component.SectionTickingSystems;
import com.hypixel.hytale.server.core.universe.world.storage.component.SectionUnloadingSystem;


import javax.annotation.Nonnull;

/**
 * The core module of the world: it hands out the chunk component types the chunk grid and heightmaps use,
 * registers the chunk-store systems that track ticking sections, save and unload sections and columns, keep the
 * sub-grids, migrate and replicate heightmaps and send a section's blocks, and the store of the worlds' gameplay configs.
 */
public class LegacyModule extends JavaPlugin {
   @Nonnull
   public static final PluginManifest MANIFEST = PluginManifest.corePlugin(LegacyModule.class).build();
   private static LegacyModule instance;

   public LegacyModule(@Nonnull JavaPluginInit init) {
      super(init);
      instance = this;
   }

   public static LegacyModule get() {
      return instance;
   }

   @Nonnull
   public ComponentType<ChunkStore, ChunkGrid> getChunkGridComponentType() {
      // Returns a static constant of ChunkStore rather than a type registered by this plugin, so
      // it needs neither the instance nor setup to have run.
      return ChunkStore.CHUNK_GRID;
   }

   @Nonnull
   public ComponentType<ChunkStore, HeightmapColumn> getHeightmapColumnComponentType() {
      return ChunkStore.HEIGHTMAP_COLUMN;
   }

   @Override
   protected void setup() {
      // Both ticking trackers get this one Types object: the world chunk, the chunk section and
      // the registry's non-ticking marker. This way they use the same components to tell a ticking
      // section from one that is not.
      SectionTickingSystems.Types types = new SectionTickingSystems.Types(
         WorldChunk.getComponentType(), ChunkSection.getComponentType(), ChunkStore.REGISTRY.getNonTickingComponentType()
      );
      ComponentRegistryProxy<ChunkStore> registry = this.getChunkStoreRegistry();
      registry.registerSystem(new SectionTickingSystems.TrackSections(types));
      registry.registerSystem(new SectionTickingSystems.TrackTicking(types));
      registry.registerSystem(new ChunkGridSystems.OnAddRemove(ChunkStore.CHUNK_GRID));
      registry.registerSystem(new SectionSavingSystem());
      registry.registerSystem(new ChunkSavingSystems.SaveColumns());
      registry.registerSystem(new SectionUnloadingSystem());
      // The lambda fetches the loader from the store's external data each time it is applied, so
      // the migration system keeps no loader of its own.
      registry.registerSystem(
         new HeightmapSystems.MigrateHeightmap(
            BlockChunk.getComponentType(), HeightmapColumn.getComponentType(), WorldChunk.getComponentType(), store -> store.getExternalData().getLoader()
         )
      );
      registry.registerSystem(new HeightmapSystems.ReplicateChanges());
      registry.registerSystem(new BlockSection.LoadBlockSectionPacketSystem());
      // Gameplay configs are read from the GameplayConfigs path with GameplayConfig.CODEC and
      // keyed by each config's own id, so two configs sharing an id map to one key in the
      // DefaultAssetMap.
      this.getAssetRegistry()
         .register(
            HytaleAssetStore.builder(GameplayConfig.class, new DefaultAssetMap<>())
               .setPath("GameplayConfigs")
               .setCodec(GameplayConfig.CODEC)
               .setKeyFunction(GameplayConfig::getId)
               .build()
         );
   }
}
