/*
 * Plugin that registers the BenchBlock component on the chunk store. It also registers a reference
 * system: when an entity with both BenchBlock and block state info is added, the system rebuilds
 * the block's world position from its section and in-section index, then asks BenchBlock to
 * refresh the augment tags that bench grants. The static instance set in the constructor backs
 * get(). BenchBlock.getComponentType goes through get(), so it works only once this plugin is
 * constructed and set up.
 */
package com.hypixel.hytale.builtin.crafting;

import com.hypixel.hytale.builtin.crafting.component.BenchBlock;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.HierarchyScope;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.world.chunk.section.ChunkSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkGrid;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;

import org.joml.Vector3i;

/**
 * Crafting benches: the bench block component, and a system that refreshes the augment tags a bench grants when its
 * block entity enters a world.
 */
public class CraftingPlugin extends JavaPlugin {
   /**
    * Set by the constructor. get() returns null until the plugin has been constructed.
    */
   private static CraftingPlugin instance;
   private ComponentType<ChunkStore, BenchBlock> benchBlockComponentType;

   public CraftingPlugin(@Nonnull JavaPluginInit init) {
      super(init);
      instance = this;
   }

   public static CraftingPlugin get() {
      return instance;
   }

   @Override
   protected void setup() {
      // Kept so getBenchBlockComponentType can return it. The field is null before setup runs.
      this.benchBlockComponentType = this.getChunkStoreRegistry().registerComponent(BenchBlock.class, "BenchBlock", BenchBlock.CODEC);
      // Local copy that the anonymous system captures, for both its query and its component
      // lookup.
      ComponentType<ChunkStore, BenchBlock> type = this.benchBlockComponentType;
      this.getChunkStoreRegistry().registerSystem(new RefSystem<ChunkStore>() {
         @Override
         public Query<ChunkStore> getQuery() {
            // Only entities that carry both a BenchBlock and block state info reach onEntityAdded.
            return Query.and(type, BlockModule.BlockStateInfo.getComponentType());
         }

         @Nonnull
         @Override
         public HierarchyScope getHierarchyScope() {
            return HierarchyScope.ALL;
         }

         @Override
         public void onEntityAdded(
            @Nonnull Ref<ChunkStore> ref, @Nonnull AddReason reason, @Nonnull Store<ChunkStore> store, @Nonnull CommandBuffer<ChunkStore> commandBuffer
         ) {
            BlockModule.BlockStateInfo info = store.getComponent(ref, BlockModule.BlockStateInfo.getComponentType());
            // If any link in the chain is missing, the refresh is skipped without error: no block
            // state info, an invalid section ref, no section component, or no parent chunk grid.
            ChunkSection section = info != null && info.getSectionRef().isValid() ? store.getComponent(info.getSectionRef(), ChunkSection.getComponentType()) : null;
            ChunkGrid chunkGrid = section != null ? ChunkGrid.getParentChunkGrid(store, ref) : null;
            if (chunkGrid != null) {
               // The index packs the block's local x, y and z within its section. Each local value
               // is decoded and then combined with the section's coordinate to give the world
               // coordinate.
               int index = info.getIndex();
               Vector3i pos = new Vector3i(
                  ChunkUtil.worldCoordFromLocalCoord(section.getX(), ChunkUtil.xFromIndex(index)),
                  ChunkUtil.worldCoordFromLocalCoord(section.getY(), ChunkUtil.yFromIndex(index)),
                  ChunkUtil.worldCoordFromLocalCoord(section.getZ(), ChunkUtil.zFromIndex(index))
               );
               // If BenchBlock holds no refresher, this call does nothing.
               BenchBlock.refreshGrantedAugmentTags(chunkGrid, pos, store.getComponent(ref, type));
            }
         }

         // This system does no work on removal, so no tags are refreshed when a bench goes away.
         @Override
         public void onEntityRemove(
            @Nonnull Ref<ChunkStore> ref, @Nonnull RemoveReason reason, @Nonnull Store<ChunkStore> store, @Nonnull CommandBuffer<ChunkStore> commandBuffer
         ) {
         }
      });
   }

   @Nonnull
   public ComponentType<ChunkStore, BenchBlock> getBenchBlockComponentType() {
      return this.benchBlockComponentType;
   }
}
