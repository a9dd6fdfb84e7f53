/*
 * Keeps the chunk store's external data in step with the entities that carry a ChunkGrid
 * component. OnAddRemove registers each grid, together with its entity ref, when the entity is
 * added. On removal it first tells ChunkGridAttachmentSystems that the grid is gone and then
 * unregisters it. The query is the component type itself, so only entities holding a ChunkGrid
 * reach these callbacks.
 */
package com.hypixel.hytale.server.core.universe.world.storage.component;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.modules.entity.chunkgrid.ChunkGridAttachmentSystems;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkGrid;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ChunkGridSystems {
   @Nonnull
   public static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

   public ChunkGridSystems() {
   }

   public static class OnAddRemove extends RefSystem<ChunkStore> {
      @Nonnull
      private final ComponentType<ChunkStore, ChunkGrid> chunkGridComponentType;

      public OnAddRemove(@Nonnull ComponentType<ChunkStore, ChunkGrid> chunkGridComponentType) {
         this.chunkGridComponentType = chunkGridComponentType;
      }

      @Override
      public void onEntityAdded(
         @Nonnull Ref<ChunkStore> ref, @Nonnull AddReason reason, @Nonnull Store<ChunkStore> store, @Nonnull CommandBuffer<ChunkStore> commandBuffer
      ) {
         ChunkGrid chunkGridComponent = commandBuffer.getComponent(ref, this.chunkGridComponentType);

         // The query makes sure the component is present, so this assert only restates that rule.
         assert chunkGridComponent != null;

         store.getExternalData().registerChunkGrid(ref, chunkGridComponent);
      }

      @Override
      public void onEntityRemove(
         @Nonnull Ref<ChunkStore> ref, @Nonnull RemoveReason reason, @Nonnull Store<ChunkStore> store, @Nonnull CommandBuffer<ChunkStore> commandBuffer
      ) {
         ChunkGrid chunkGridComponent = commandBuffer.getComponent(ref, this.chunkGridComponentType);

         assert chunkGridComponent != null;

         // Attachment cleanup runs first, while the grid is still registered with the external
         // data; unregistering comes after it.
         ChunkGridAttachmentSystems.onChunkGridRemoved(chunkGridComponent, ref);
         store.getExternalData().unregisterChunkGrid(chunkGridComponent);
      }

      @Nullable
      @Override
      public Query<ChunkStore> getQuery() {
         return this.chunkGridComponentType;
      }
   }
}
