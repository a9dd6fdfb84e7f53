/*
 * Registers the AugmentBlock component on the chunk store, plus a KD-tree spatial resource over
 * chunk-store refs and the systems that keep the component and resource current. It also registers
 * the interaction and page codecs that reference augment blocks. setup stores the instance that
 * get returns, so get yields null until setup has run. Two static hooks on BenchBlock tie benches
 * to augments. One refreshes granted augment tags. The other reacts to bench tier upgrades by
 * raising the shared progression of the augment block at the bench position.
 */
package com.hypixel.hytale.builtin.augmentblocks;

import com.hypixel.hytale.builtin.augmentblocks.progression.AugmentProgression;
import com.hypixel.hytale.builtin.augmentblocks.progression.AugmentProgressionRestoreSystem;
import com.hypixel.hytale.builtin.augmentblocks.ui.AugmentMessagePage;
import com.hypixel.hytale.builtin.augmentblocks.ui.AugmentUpgradePage;
import com.hypixel.hytale.builtin.crafting.component.BenchBlock;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.component.spatial.KDTree;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.server.OpenCustomUIInteraction;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkGrid;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;

import org.joml.Vector3i;

public class AugmentBlocksPlugin extends JavaPlugin {
   /**
    * Singleton handle assigned in setup and read through get by code that has no plugin reference.
    */
   private static AugmentBlocksPlugin instance;
   private ComponentType<ChunkStore, AugmentBlock> augmentableBlockComponentType;
   private ResourceType<ChunkStore, SpatialResource<Ref<ChunkStore>, ChunkStore>> spatialResource;

   public static AugmentBlocksPlugin get() {
      return instance;
   }

   public AugmentBlocksPlugin(@Nonnull JavaPluginInit init) {
      super(init);
   }

   @Override
   public void setup() {
      instance = this;
      this.augmentableBlockComponentType = this.getChunkStoreRegistry().registerComponent(AugmentBlock.class, "AugmentBlock", AugmentBlock.CODEC);
      // The KD-tree is built with Ref::isValid as its ref predicate, so the tree can test entries
      // for validity.
      this.spatialResource = this.getChunkStoreRegistry().registerSpatialResource(() -> new KDTree(Ref::isValid));
      // Must run after the spatial resource is registered, because the system is handed that
      // resource type.
      this.getChunkStoreRegistry().registerSystem(new AugmentBlocksSpatialSystem(this.spatialResource));
      BenchBlock.setGrantedAugmentTagsRefresher(AugmentBlocksUtils::syncBenchAugmentTags);
      this.getCodecRegistry(Interaction.CODEC).register("AugmentCondition", AugmentConditionInteraction.class, AugmentConditionInteraction.CODEC);
      this.getChunkStoreRegistry().registerSystem(new AugmentProgressionRestoreSystem(this.augmentableBlockComponentType));
      BenchBlock.setTierUpgradedListener(AugmentBlocksPlugin::onBenchTierUpgraded);
      this.getCodecRegistry(OpenCustomUIInteraction.PAGE_CODEC).register("AugmentUpgrade", AugmentUpgradePage.Supplier.class, AugmentUpgradePage.Supplier.CODEC);
      this.getCodecRegistry(OpenCustomUIInteraction.PAGE_CODEC).register("AugmentMessage", AugmentMessagePage.Supplier.class, AugmentMessagePage.Supplier.CODEC);
   }

   /**
    * Tier-upgrade listener. Each lookup step (world participation, chunk section, block entity,
    * AugmentBlock with a progression key) returns silently when it fails, so non-augment benches
    * are ignored.
    */
   private static void onBenchTierUpgraded(@Nonnull ChunkGrid chunkGrid, @Nonnull Vector3i pos, int newTierLevel) {
      if (AugmentProgression.participates(chunkGrid.getWorld())) {
         Ref<ChunkStore> sectionRef = chunkGrid.getChunkSectionReferenceAtBlock(pos.x, pos.y, pos.z);
         if (sectionRef != null && sectionRef.isValid()) {
            Ref<ChunkStore> blockRef = BlockModule.getBlockEntity(chunkGrid.getStore(), sectionRef, pos.x, pos.y, pos.z);
            if (blockRef != null && blockRef.isValid()) {
               AugmentBlock augmentBlock = chunkGrid.getStore().getComponent(blockRef, AugmentBlock.getComponentType());
               if (augmentBlock != null && augmentBlock.getProgressionKey() != null) {
                  // For example, offset 2, max level 3 and new tier 2 give 2 + 3 + (2 - 1) = 6,
                  // while tier 1 targets offset + max level.
                  int targetProgressionLevel = augmentBlock.getProgressionLevelOffset() + augmentBlock.getMaxLevel() + (newTierLevel - 1);
                  AugmentProgression.raise(augmentBlock.getProgressionKey(), targetProgressionLevel);
               }
            }
         }
      }
   }

   public ComponentType<ChunkStore, AugmentBlock> getAugmentBlockComponentType() {
      return this.augmentableBlockComponentType;
   }

   public ResourceType<ChunkStore, SpatialResource<Ref<ChunkStore>, ChunkStore>> getSpatialResource() {
      return this.spatialResource;
   }
}
