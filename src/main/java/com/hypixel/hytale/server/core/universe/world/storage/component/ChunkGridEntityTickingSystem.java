/*
 * Ticks chunk-store entities one archetype chunk at a time, finding the ChunkGrid that owns the
 * chunk and passing it, with the parent ref, to a subclass's grid-aware per-entity tick. The batch
 * tick either hands the chunk to EntityTickingSystem.doTick, so each entity comes back through the
 * final per-index tick and its own grid lookup, or finds the grid once and loops over the entities
 * in order. If no grid is found, no entity in that chunk is ticked.
 */
package com.hypixel.hytale.server.core.universe.world.storage.component;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.HierarchyScope;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkGrid;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class ChunkGridEntityTickingSystem extends EntityTickingSystem<ChunkStore> {
   private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

   public ChunkGridEntityTickingSystem() {
   }

   @Nonnull
   @Override
   public HierarchyScope getHierarchyScope() {
      return HierarchyScope.ALL;
   }

   @Override
   public void tick(
      float dt,
      @Nonnull ArchetypeChunk<ChunkStore> archetypeChunk,
      @Nonnull Store<ChunkStore> store,
      @Nonnull CommandBuffer<ChunkStore> commandBuffer
   ) {
      int entityChunkSize = archetypeChunk.size();
      // An empty archetype chunk returns at once, without reading the parallel task or looking up
      // a grid.
      if (entityChunkSize != 0) {
         int parallelTaskSize = store.getParallelTask().size();
         // The choice uses both the chunk's entity count and the number of tasks already in the
         // store's parallel task.
         boolean isParallel = isParallel(entityChunkSize, parallelTaskSize);
         if (isParallel) {
            // doTick receives this system, so per-entity calls arrive at the final tick(dt, index,
            // ...) below, which repeats the grid lookup for every entity.
            EntityTickingSystem.doTick(this, dt, archetypeChunk, store, commandBuffer);
         } else {
            // On the serial path the parent and grid are found once, because every entity in one
            // archetype chunk shares that chunk's parent.
            Ref<ChunkStore> parent = archetypeChunk.getParent();
            ChunkGrid grid = getParentChunkGrid(parent, store, commandBuffer);
            if (grid != null) {
               for (int i = 0; i < entityChunkSize; i++) {
                  this.tick(dt, i, parent, grid, archetypeChunk, store, commandBuffer);
               }
            }
         }
      }
   }

   @Override
   public final void tick(
      float dt,
      int index,
      @Nonnull ArchetypeChunk<ChunkStore> archetypeChunk,
      @Nonnull Store<ChunkStore> store,
      @Nonnull CommandBuffer<ChunkStore> commandBuffer
   ) {
      // Links the generic per-index callback to the grid-aware abstract tick; because it is final,
      // subclasses implement only the grid-aware one.
      Ref<ChunkStore> parent = archetypeChunk.getParent();
      ChunkGrid grid = getParentChunkGrid(parent, store, commandBuffer);
      if (grid != null) {
         this.tick(dt, index, parent, grid, archetypeChunk, store, commandBuffer);
      }
   }

   /**
    * parentChunkGridRef is null when the chunk has no parent, and parentChunkGrid is then the
    * store's external data.
    */
   public abstract void tick(
      float dt,
      int index,
      @Nullable Ref<ChunkStore> parentChunkGridRef,
      @Nonnull ChunkGrid parentChunkGrid,
      @Nonnull ArchetypeChunk<ChunkStore> archetypeChunk,
      @Nonnull Store<ChunkStore> store,
      @Nonnull CommandBuffer<ChunkStore> commandBuffer
   );

   /**
    * Without a parent the store's own chunk grid is used.
    */
   @Nullable
   private static ChunkGrid getParentChunkGrid(
      @Nullable Ref<ChunkStore> parent, @Nonnull Store<ChunkStore> store, @Nonnull CommandBuffer<ChunkStore> commandBuffer
   ) {
      // With a parent, the grid is read through the command buffer, and a null result makes both
      // tick paths skip the entity.
      return parent == null ? store.getExternalData() : commandBuffer.getComponent(parent, ChunkGrid.getComponentType());
   }
}
