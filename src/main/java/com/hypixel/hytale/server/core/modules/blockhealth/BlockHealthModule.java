/*
 * Registers the block-health components and systems on the chunk store, plus a placement system on
 * the entity store, all sharing the one section component type created in setup. The static
 * instance is set in the constructor, so get returns null until the plugin is constructed.
 * getBlockHealthSectionComponentType and damageBlock need setup to have run first. damageBlock
 * finds the section holding a block, applies damage at the game time read from the entity store's
 * time resource, and flags the chunk section for saving.
 */
package com.hypixel.hytale.server.core.modules.blockhealth;

import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.component.ComponentRegistryProxy;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.modules.LegacyModule;
import com.hypixel.hytale.server.core.modules.migrations.MigrationModule;
import com.hypixel.hytale.server.core.modules.time.TimeModule;
import com.hypixel.hytale.server.core.modules.time.TimeResource;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.ChunkSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkGrid;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.time.Instant;

import javax.annotation.Nonnull;

/**
 * Plugin that gives chunk sections their block health, registers the block health systems (fragility, regeneration,
 * replication, the placement hook and the legacy migration) and lets callers damage blocks.
 */
public class BlockHealthModule extends JavaPlugin {
   @Nonnull
   public static final PluginManifest MANIFEST = PluginManifest.corePlugin(BlockHealthModule.class)
      .depends(LegacyModule.class, MigrationModule.class, TimeModule.class)
      .build();
   /**
    * Holds the most recently constructed module.
    */
   private static BlockHealthModule instance;
   private ComponentType<ChunkStore, BlockHealthSection> blockHealthSectionComponentType;

   public BlockHealthModule(@Nonnull JavaPluginInit init) {
      super(init);
      instance = this;
   }

   public static BlockHealthModule get() {
      return instance;
   }

   @Override
   protected void setup() {
      ComponentRegistryProxy<ChunkStore> registry = this.getChunkStoreRegistry();
      // The section type is kept in a field because every system below and damageBlock look
      // components up by it. The legacy type is only handed to the migration system, so it stays
      // local.
      this.blockHealthSectionComponentType = registry.registerComponent(BlockHealthSection.class, "BlockHealthSection", BlockHealthSection.CODEC);
      ComponentType<ChunkStore, BlockHealthChunk> legacyType = registry.registerComponent(BlockHealthChunk.class, "BlockHealthChunk", BlockHealthChunk.CODEC);
      registry.registerSystem(new BlockHealthSystems.EnsureSection(this.blockHealthSectionComponentType));
      registry.registerSystem(new BlockHealthSystems.Tick(this.blockHealthSectionComponentType));
      registry.registerSystem(new BlockHealthSystems.ReplicateChanges(this.blockHealthSectionComponentType));
      registry.registerSystem(new BlockHealthSystems.LoadPacket(this.blockHealthSectionComponentType));
      registry.registerSystem(
         new BlockHealthSystems.MigrateBlockHealthChunk(
            WorldChunk.getComponentType(), ChunkSection.getComponentType(), legacyType, this.blockHealthSectionComponentType
         )
      );
      // Block placement is handled on the entity store, unlike the other systems, yet it still
      // receives the chunk-store section type.
      this.getEntityStoreRegistry().registerSystem(new BlockHealthSystems.PlaceBlockEventSystem(this.blockHealthSectionComponentType));
   }

   @Nonnull
   public ComponentType<ChunkStore, BlockHealthSection> getBlockHealthSectionComponentType() {
      return this.blockHealthSectionComponentType;
   }

   /**
    * Damages the block at the world's current game time, on the world thread. Returns the health left (0 when broken),
    * or -1 when the block's section is not loaded.
    */
   public float damageBlock(@Nonnull ChunkGrid chunkGrid, int x, int y, int z, float damage) {
      Store<ChunkStore> store = chunkGrid.getStore();
      // A missing or invalid reference and a section without the component all lead to -1. Callers
      // can tell this apart from a broken block, which returns 0.
      Ref<ChunkStore> sectionRef = chunkGrid.getChunkSectionReferenceAtBlock(x, y, z);
      BlockHealthSection section = sectionRef != null && sectionRef.isValid() ? store.getComponent(sectionRef, this.blockHealthSectionComponentType) : null;
      if (section == null) {
         return -1.0F;
      } else {
         // The damage time is the game time from the entity store's TimeResource, not the system
         // clock. Regeneration later measures its delay from this instant.
         Instant now = store.getExternalData().getWorld().getEntityStore().getStore().getResource(TimeResource.getResourceType()).getNow();
         // The block index comes from ChunkUtil.indexBlock, the same index
         // BlockHealthSection.makeFragile uses, so damage and fragility refer to the same key.
         float health = section.damage(ChunkUtil.indexBlock(x, y, z), damage, now);
         ChunkSection chunkSection = store.getComponent(sectionRef, ChunkSection.getComponentType());
         if (chunkSection != null) {
            // Marking the chunk section makes the changed health get saved. With no ChunkSection
            // component the damage still applies, but nothing requests a save.
            chunkSection.markNeedsSaving();
         }

         return health;
      }
   }
}
