/*
 * Deletes persisted data for entities that leave the world when chunks use a cubic saver. Removals
 * with reason REMOVE or BUILDER_TOOLS_UNDO are handled at once in onEntityRemove. queueRemoval
 * records a PendingRemoval in the chunk-save resource, and processPendingRemovals drains those
 * later from EntitySavingSystem. Every delete goes through asNextSave, which chains it behind any
 * save in progress for the same entity via its Dirty component, and track registers the future
 * with the save resource and logs failures.
 */
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.universe.world.storage.IChunkSaver;
import com.hypixel.hytale.server.core.universe.world.storage.ReadOnlyChunkSaver;
import com.hypixel.hytale.server.core.universe.world.storage.component.ChunkSavingSystems;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class EntityRemovalSystem extends RefSystem<EntityStore> {
   @Nonnull
   private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
   @Nonnull
   private static final Query<EntityStore> QUERY;

   @Nonnull
   @Override
   public Query<EntityStore> getQuery() {
      return QUERY;
   }

   @Override
   public void onEntityAdded(
      @Nonnull Ref<EntityStore> ref, @Nonnull AddReason reason, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer
   ) {
   }

   @Override
   public void onEntityRemove(
      @Nonnull Ref<EntityStore> ref, @Nonnull RemoveReason reason, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer
   ) {
      // Any other removal reason leaves persisted data untouched here.
      if (reason == RemoveReason.REMOVE || reason == RemoveReason.BUILDER_TOOLS_UNDO) {
         ChunkStore chunkStore = store.getExternalData().getWorld().getChunkStore();
         IChunkSaver saver = chunkStore.getSaver();
         if (saver instanceof IChunkSaver.Cubic cubic) {
            UUIDComponent uuidComponent = commandBuffer.getComponent(ref, UUIDComponent.getComponentType());

            assert uuidComponent != null;

            UUID uuid = uuidComponent.getUuid();
            ChunkSavingSystems.Data data = chunkStore.getStore().getResource(ChunkStore.SAVE_RESOURCE);
            TransformComponent transform = commandBuffer.getComponent(ref, TransformComponent.getComponentType());
            // If the UUID now resolves to a different live entity, this ref is a duplicate.
            // Deleting by UUID would erase that live entity's data, so only the duplicate's
            // storage membership is considered for removal.
            Ref<EntityStore> liveRef = store.getExternalData().getRefFromUUID(uuid);
            if (liveRef != null && !liveRef.equals(ref)) {
               LOGGER.at(Level.FINE).log("Skipping persisted entity removal for %s: the UUID maps to another live entity", uuid);
               removeDuplicateMembership(cubic, data, uuid, transform == null ? null : transform.getStorageState(), liveRef, commandBuffer);
               return;
            }

            Dirty dirty = commandBuffer.getComponent(ref, Dirty.getComponentType());
            // Passes the transform's storage state, or null when the entity has no transform.
            asNextSave(data, uuid, dirty, () -> cubic.removeEntity(uuid, transform == null ? null : transform.getStorageState()));
         }
      }
   }

   private static void removeDuplicateMembership(
      @Nonnull IChunkSaver.Cubic cubic,
      @Nonnull ChunkSavingSystems.Data data,
      @Nonnull UUID uuid,
      @Nullable Object duplicateState,
      @Nonnull Ref<EntityStore> liveRef,
      @Nonnull CommandBuffer<EntityStore> commandBuffer
   ) {
      // Without a storage state nothing is removed. When the duplicate's state equals the live
      // entity's state, removing it would drop the live entity's membership too, so it is kept. A
      // live entity with no transform always gets the membership removed.
      if (duplicateState != null) {
         TransformComponent liveTransform = commandBuffer.getComponent(liveRef, TransformComponent.getComponentType());
         if (liveTransform == null || !duplicateState.equals(liveTransform.getStorageState())) {
            Dirty liveDirty = commandBuffer.getComponent(liveRef, Dirty.getComponentType());
            asNextSave(data, uuid, liveDirty, () -> cubic.removeEntityMembership(uuid, duplicateState));
         }
      }
   }

   /**
    * Only entities matching QUERY on a cubic saver that is not read-only are queued. The storage
    * state is captured at queue time.
    */
   public static void queueRemoval(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
      if (QUERY.test(store.getArchetype(ref))) {
         ChunkStore chunkStore = store.getExternalData().getWorld().getChunkStore();
         IChunkSaver saver = chunkStore.getSaver();
         if (saver instanceof IChunkSaver.Cubic && !(saver instanceof ReadOnlyChunkSaver)) {
            UUIDComponent uuidComponent = store.getComponent(ref, UUIDComponent.getComponentType());

            assert uuidComponent != null;

            TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
            Dirty dirty = store.getComponent(ref, Dirty.getComponentType());
            ChunkSavingSystems.Data data = chunkStore.getStore().getResource(ChunkStore.SAVE_RESOURCE);
            data.queuePendingEntityRemoval(
               new EntityRemovalSystem.PendingRemoval(uuidComponent.getUuid(), transform, transform == null ? null : transform.getStorageState(), dirty)
            );
         }
      }
   }

   /**
    * The queue is drained even when chunk saving is disabled, so those removals are dropped, not
    * kept. An entry is skipped if its UUID maps to a live entity again.
    */
   public static void processPendingRemovals(@Nonnull Store<EntityStore> store, @Nonnull IChunkSaver.Cubic cubic, @Nonnull ChunkSavingSystems.Data data) {
      List<EntityRemovalSystem.PendingRemoval> removals = data.drainPendingEntityRemovals();
      if (store.getExternalData().getWorld().getWorldConfig().canSaveChunks()) {
         for (int i = 0; i < removals.size(); i++) {
            EntityRemovalSystem.PendingRemoval removal = removals.get(i);
            UUID uuid = removal.uuid();
            if (store.getExternalData().getRefFromUUID(uuid) == null) {
               Object storageState = removal.storageState();
               asNextSave(data, uuid, removal.dirty(), () -> cubic.removeEntity(uuid, storageState));
               if (removal.transform() != null) {
                  // Clears the transform's storage state only if it still equals the value
                  // captured when the removal was queued.
                  removal.transform().compareAndSetStorageState(storageState, null);
               }
            }
         }
      }
   }

   /**
    * With a Dirty component, the delete is chained behind that entity's save; without one, it
    * starts immediately.
    */
   private static void asNextSave(@Nonnull ChunkSavingSystems.Data data, @Nonnull UUID uuid, @Nullable Dirty dirty, @Nonnull Supplier<CompletableFuture<Void>> delete) {
      track(data, uuid, dirty == null ? delete.get() : dirty.chainSaving(delete));
   }

   private static void track(@Nonnull ChunkSavingSystems.Data data, @Nonnull UUID uuid, @Nonnull CompletableFuture<Void> future) {
      // Registers the delete with the save resource alongside save futures.
      data.pushSavingFuture(future);
      future.whenComplete((aVoid, throwable) -> {
         if (throwable != null) {
            LOGGER.at(Level.SEVERE).<Throwable>withCause(throwable).log("Failed to remove persisted entity %s:", uuid);
         }
      });
   }

   static {
      QUERY = Query.and(
         UUIDComponent.getComponentType(),
         Query.not(EntityStore.REGISTRY.getNonSerializedComponentType()),
         Query.not(Player.getComponentType())
      );
   }

   /**
    * Snapshot taken by queueRemoval of the UUID, the transform, the storage state at queue time
    * and the Dirty component; the last three may be null.
    */
   public static record PendingRemoval(
      @Nonnull UUID uuid, @Nullable TransformComponent transform, @Nullable Object storageState, @Nullable Dirty dirty
   ) {
   }
}
