/*
 * Writes dirty entities through a cubic chunk saver. Each tick, unless saving is locked, pending
 * removals run first. Then each matching entity that is dirty, not already saving and past its
 * cooldown is dispatched while the save resource grants in-flight slots, and the count of ready
 * entities is stored as the backlog. flushAllDirty skips cooldowns and calls awaitInFlightCapacity
 * before each dispatch instead of stopping. dispatchDirtyEntity starts the save, releases its slot
 * on completion, moves the entity from dirty to saving and marks it dirty again on failure.
 */
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.RunWhenPausedSystem;
import com.hypixel.hytale.component.system.tick.TickingSystem;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.universe.world.storage.IChunkSaver;
import com.hypixel.hytale.server.core.universe.world.storage.component.ChunkSavingSystems;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class EntitySavingSystem extends TickingSystem<EntityStore> implements RunWhenPausedSystem<EntityStore> {
   @Nonnull
   private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
   /** The entities that are saved: dirty-tracked, with a UUID, serialized and not players. */
   @Nonnull
   public static final Query<EntityStore> QUERY;

   @Nonnull
   @Override
   public Set<Dependency<EntityStore>> getDependencies() {
      return RootDependency.lastSet();
   }

   @Override
   public void tick(float dt, int systemIndex, @Nonnull Store<EntityStore> store) {
      World world = store.getExternalData().getWorld();
      Store<ChunkStore> chunkStore = world.getChunkStore().getStore();
      IChunkSaver saver = world.getChunkStore().getSaver();
      if (saver instanceof IChunkSaver.Cubic cubic) {
         // While saving is locked, neither removals nor saves run this tick.
         if (world.isSavingLocked()) {
            return;
         }

         ChunkSavingSystems.Data data = chunkStore.getResource(ChunkStore.SAVE_RESOURCE);
         EntityRemovalSystem.processPendingRemovals(store, cubic, data);
         // Removals were already drained above, so with chunk saving disabled they are discarded
         // and nothing is saved.
         if (!world.getWorldConfig().canSaveChunks()) {
            return;
         }

         // One-element arrays let the lambda update these values.
         int[] dirtyEntities = new int[]{0};
         boolean[] canReserve = new boolean[]{true};
         store.forEachChunk(QUERY, (archetypeChunk, commandBuffer) -> {
            for (int index = 0; index < archetypeChunk.size(); index++) {
               Dirty dirty = archetypeChunk.getComponent(index, Dirty.getComponentType());

               assert dirty != null;

               // pollCooldown is evaluated only for dirty entities that are not saving, so the
               // cooldown runs down only while a save is possible. A result of exactly zero counts
               // as elapsed.
               if (dirty.isDirty() && !dirty.isSaving() && !(dirty.pollCooldown(dt) > 0.0F)) {
                  dirtyEntities[0]++;
                  // Once no in-flight slot is free, keep counting the backlog without dispatching
                  if (canReserve[0]) {
                     if (!data.tryReserveInFlight()) {
                        canReserve[0] = false;
                     } else {
                        UUIDComponent uuidComponent = archetypeChunk.getComponent(index, UUIDComponent.getComponentType());

                        assert uuidComponent != null;

                        Ref<EntityStore> entityRef = archetypeChunk.getReferenceTo(index);
                        dispatchDirtyEntity(world, store, cubic, data, dirty, uuidComponent.getUuid(), entityRef);
                     }
                  }
               }
            }
         });
         // The backlog counts every ready entity, including those dispatched this tick. For
         // example, 10 ready entities with 4 free slots dispatch 4 and record 10.
         data.setDirtyEntitiesBacklog(dirtyEntities[0]);
      }
   }

   /**
    * Skips the cooldown, lock and canSaveChunks checks. If completionExecutor is given, it runs
    * the completion callbacks.
    */
   public static void flushAllDirty(
      @Nonnull World world, @Nonnull IChunkSaver.Cubic cubic, @Nonnull ChunkSavingSystems.Data data, @Nullable Executor completionExecutor
   ) {
      Store<EntityStore> store = world.getEntityStore().getStore();
      EntityRemovalSystem.processPendingRemovals(store, cubic, data);
      store.forEachChunk(QUERY, (archetypeChunk, commandBuffer) -> {
         for (int index = 0; index < archetypeChunk.size(); index++) {
            Dirty dirty = archetypeChunk.getComponent(index, Dirty.getComponentType());

            assert dirty != null;

            if (dirty.isDirty() && !dirty.isSaving()) {
               data.awaitInFlightCapacity();
               UUIDComponent uuidComponent = archetypeChunk.getComponent(index, UUIDComponent.getComponentType());

               assert uuidComponent != null;

               Ref<EntityStore> entityRef = archetypeChunk.getReferenceTo(index);
               dispatchDirtyEntity(completionExecutor, store, cubic, data, dirty, uuidComponent.getUuid(), entityRef);
            }
         }
      });
   }

   /**
    * The caller must already hold an in-flight slot. It is released either when the save future
    * completes or in the finally block if saveEntity throws.
    */
   private static void dispatchDirtyEntity(
      @Nullable Executor completionExecutor,
      @Nonnull Store<EntityStore> store,
      @Nonnull IChunkSaver.Cubic cubic,
      @Nonnull ChunkSavingSystems.Data data,
      @Nonnull Dirty dirty,
      @Nonnull UUID uuid,
      @Nonnull Ref<EntityStore> entityRef
   ) {
      CompletableFuture<Void> future = null;
      boolean started = false;
      boolean dispatched = false;

      try {
         future = cubic.saveEntity(uuid, store, entityRef);
         CompletableFuture<Void> releaseFuture = future;
         releaseFuture.whenComplete((aVoid, throwable) -> data.releaseInFlight());
         dispatched = true;
         // consumeDirty runs before setSaving, so a markDirty during the save sets the flag again
         // and leads to a later save.
         dirty.consumeDirty();
         dirty.setSaving(future);
         data.pushSavingFuture(future);
         started = true;
         CompletableFuture<Void> savingFuture = future;
         BiConsumer<Void, Throwable> onComplete = (aVoid, throwable) -> {
            if (throwable != null) {
               LOGGER.at(Level.SEVERE).<Throwable>withCause(throwable).log("Failed to save entity %s:", uuid);
               // A failed save is marked dirty again and is retried once its cooldown passes.
               dirty.markDirty();
            } else {
               LOGGER.at(Level.FINEST).log("Finished saving entity %s", uuid);
            }

            // Clears savingFuture only if this future is still the recorded one.
            dirty.clearSaving(savingFuture);
         };
         if (completionExecutor != null) {
            savingFuture.whenCompleteAsync(onComplete, completionExecutor);
         } else {
            savingFuture.whenComplete(onComplete);
         }
      } finally {
         // On failure before the save was fully registered, restore the dirty state and free the reserved slot
         if (!started) {
            // future is non-null here only if a step after saveEntity threw. The entity is marked
            // dirty again and its saving record is dropped.
            if (future != null) {
               dirty.markDirty();
               dirty.clearSaving(future);
            }

            if (!dispatched) {
               data.releaseInFlight();
            }
         }
      }
   }

   static {
      QUERY = Query.and(
         Dirty.getComponentType(), UUIDComponent.getComponentType(), Query.not(EntityStore.REGISTRY.getNonSerializedComponentType()), Query.not(Player.getComponentType())
      );
   }
}
