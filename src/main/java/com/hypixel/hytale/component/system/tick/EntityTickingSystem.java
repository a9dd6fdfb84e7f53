/*
 * Drives a per-entity tick. The store calls tick(dt, systemIndex, store), which walks every
 * archetype chunk that passes test and hands each chunk to doTick; doTick calls the abstract
 * per-entity tick once for each index. test puts a NonTicking filter on top of the query unless
 * isExplicitQuery is true. isParallel, false by default, lets a subclass spread a chunk over the
 * store's parallel task, and maybeUseParallel is a ready threshold rule for such overrides.
 */
package com.hypixel.hytale.component.system.tick;

import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.ParallelTask;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.HierarchyScope;
import com.hypixel.hytale.component.system.QuerySystem;

import javax.annotation.Nonnull;

/**
 * Ticks every matching entity, archetype chunk by archetype chunk. Entities marked {@code NonTicking} are skipped
 * unless the query is explicit. Structural changes go through the command buffer, which is applied once the whole
 * system has run.
 */
public abstract class EntityTickingSystem<ECS_TYPE> extends TickingSystem<ECS_TYPE> implements QuerySystem<ECS_TYPE> {
   /**
    * The smallest archetype chunk that {@link #maybeUseParallel} splits across tasks.
    */
   private static final int MIN_PARALLEL_CHUNK_SIZE = 64;

   /**
    * With an explicit query the system also ticks entities marked {@code NonTicking}.
    */
   public boolean isExplicitQuery() {
      return false;
   }

   /**
    * Whether an archetype chunk of this size is ticked on several threads, given the store's parallel task count.
    */
   public boolean isParallel(int archetypeChunkSize, int taskCount) {
      return false;
   }

   @Override
   public boolean test(@Nonnull ComponentRegistry<ECS_TYPE> registry, @Nonnull Archetype<ECS_TYPE> archetype) {
      // An archetype that contains the registry's NonTicking component fails unless the query is
      // explicit, even when getQuery would accept it. A null query with isExplicitQuery false
      // therefore matches every archetype without NonTicking.
      return (this.isExplicitQuery() || !archetype.contains(registry.getNonTickingComponentType())) && QuerySystem.super.test(registry, archetype);
   }

   @Override
   public void tick(float dt, int systemIndex, @Nonnull Store<ECS_TYPE> store) {
      ComponentRegistry<ECS_TYPE> registry = store.getRegistry();
      Query<ECS_TYPE> query = archetype -> this.test(registry, archetype);
      if (this.getHierarchyScope() == HierarchyScope.ALL) {
         store.forEachChunk(query, (archetypeChunk, commandBuffer) -> this.tick(dt, archetypeChunk, store, commandBuffer));
      } else {
         store.forEachChunk(null, query, (archetypeChunk, commandBuffer) -> this.tick(dt, archetypeChunk, store, commandBuffer));
      }
   }

   public void tick(float dt, @Nonnull ArchetypeChunk<ECS_TYPE> archetypeChunk, @Nonnull Store<ECS_TYPE> store, @Nonnull CommandBuffer<ECS_TYPE> commandBuffer) {
      // A subclass can override this chunk-level tick to do work around the per-entity loop and
      // still call doTick.
      doTick(this, dt, archetypeChunk, store, commandBuffer);
   }

   public abstract void tick(
      float dt, int index, @Nonnull ArchetypeChunk<ECS_TYPE> archetypeChunk, @Nonnull Store<ECS_TYPE> store, @Nonnull CommandBuffer<ECS_TYPE> commandBuffer
   );

   /**
    * Ticks every entity of the chunk through the per-entity tick, split across the store's parallel task when the
    * system asks for it; each part then records into its own command buffer, appended to this one in order.
    */
   public static <ECS_TYPE> void doTick(
      @Nonnull EntityTickingSystem<ECS_TYPE> system,
      float dt,
      @Nonnull ArchetypeChunk<ECS_TYPE> archetypeChunk,
      @Nonnull Store<ECS_TYPE> store,
      @Nonnull CommandBuffer<ECS_TYPE> commandBuffer
   ) {
      int size = archetypeChunk.size();
      ParallelTask parallelTask = store.getParallelTask();
      // isParallel receives both the chunk size and the task count, so an override can simply
      // return maybeUseParallel(size, taskCount).
      if (system.isParallel(size, parallelTask.size())) {
         parallelTask.run(size, commandBuffer, (buffer, index) -> system.tick(dt, index, archetypeChunk, store, buffer));
      } else {
         for (int index = 0; index < size; index++) {
            system.tick(dt, index, archetypeChunk, store, commandBuffer);
         }
      }
   }

   public static boolean maybeUseParallel(int archetypeChunkSize, int taskCount) {
      // Needs more than one task and at least 64 entities: with 4 tasks a chunk of 64 goes
      // parallel and a chunk of 63 does not, and with 1 task no chunk does.
      return taskCount > 1 && archetypeChunkSize >= MIN_PARALLEL_CHUNK_SIZE;
   }
}
