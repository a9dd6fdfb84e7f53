/*
 * Per-world entity store that is the external data of its Store<EntityStore>, so systems reach the
 * world and this object through store.getExternalData(). It hands out network ids from a counter
 * and keeps a UUID-to-ref index. UUIDSystem fills the index when an entity with a UUIDComponent is
 * added and removes the entry when that entity is removed. Lookups return only refs that are still
 * valid.
 */
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldProvider;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The entity store of one world: the external data of its {@code Store<EntityStore>}. It hands out network ids and
 * finds entities by UUID.
 */
public class EntityStore implements WorldProvider {
   /**
    * Static, so every world's Store is built over this one registry and shares its component
    * types.
    */
   public static final ComponentRegistry<EntityStore> REGISTRY = new ComponentRegistry<>();
   @Nonnull
   private final World world;
   @Nonnull
   private final Store<EntityStore> store;
   /**
    * getAndIncrement returns the current value, so the first id handed out is 1, then 2, 3 and so
    * on; the atomic counter gives distinct ids to concurrent callers.
    */
   private final AtomicInteger nextNetworkId = new AtomicInteger(1);
   /**
    * A concurrent map, so puts, removes and lookups from different threads need no outside lock.
    */
   private final Map<UUID, Ref<EntityStore>> entitiesByUuid = new ConcurrentHashMap<>();

   public EntityStore(@Nonnull World world) {
      this.world = world;
      // The store gets this object as its external data; that is how UUIDSystem finds putUuid and
      // removeUuid from a bare Store.
      this.store = new Store<>(REGISTRY, this);
   }

   @Nonnull
   @Override
   public World getWorld() {
      return this.world;
   }

   @Nonnull
   public Store<EntityStore> getStore() {
      return this.store;
   }

   public int takeNextNetworkId() {
      return this.nextNetworkId.getAndIncrement();
   }

   /**
    * The live entity with this UUID, or null; {@link UUIDSystem} keeps the index.
    */
   @Nullable
   public Ref<EntityStore> getRefFromUUID(@Nonnull UUID uuid) {
      Ref<EntityStore> ref = this.entitiesByUuid.get(uuid);
      // An entry whose ref is no longer valid reads as null, so callers never get a dead ref.
      return ref != null && ref.isValid() ? ref : null;
   }

   public void putUuid(@Nonnull UUID uuid, @Nonnull Ref<EntityStore> ref) {
      // A later put under the same UUID replaces the earlier ref: the last entity added wins.
      this.entitiesByUuid.put(uuid, ref);
   }

   public void removeUuid(@Nonnull UUID uuid, @Nonnull Ref<EntityStore> ref) {
      // The two-argument remove deletes only if the UUID still maps to this ref, so removing an
      // old entity cannot drop a newer entity that took over the UUID.
      this.entitiesByUuid.remove(uuid, ref);
   }

   /**
    * Keeps the store's UUID index: an entity with a UUID is found by it while it is in the store.
    */
   public static class UUIDSystem extends RefSystem<EntityStore> {
      @Nonnull
      @Override
      public Query<EntityStore> getQuery() {
         // Only entities carrying a UUIDComponent match, so the getComponent calls in both hooks
         // find the component.
         return UUIDComponent.getComponentType();
      }

      @Override
      public void onEntityAdded(
         @Nonnull Ref<EntityStore> ref, @Nonnull AddReason reason, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer
      ) {
         store.getExternalData().putUuid(store.getComponent(ref, UUIDComponent.getComponentType()).getUuid(), ref);
      }

      @Override
      public void onEntityRemove(
         @Nonnull Ref<EntityStore> ref, @Nonnull RemoveReason reason, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer
      ) {
         // Runs while the entity is still in the store, so its UUIDComponent can still be read to
         // find the key.
         store.getExternalData().removeUuid(store.getComponent(ref, UUIDComponent.getComponentType()).getUuid(), ref);
      }
   }
}
