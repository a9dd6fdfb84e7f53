package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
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
   public static final ComponentRegistry<EntityStore> REGISTRY = new ComponentRegistry<>();
   @Nonnull
   private final World world;
   @Nonnull
   private final Store<EntityStore> store;
   private final AtomicInteger nextNetworkId = new AtomicInteger(1);
   private final Map<UUID, Ref<EntityStore>> entitiesByUuid = new ConcurrentHashMap<>();

   public EntityStore(@Nonnull World world) {
      this.world = world;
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
    * The live entity with this UUID, or null; the entity systems keep the index through {@link #putUuid} and
    * {@link #removeUuid}.
    */
   @Nullable
   public Ref<EntityStore> getRefFromUUID(@Nonnull UUID uuid) {
      Ref<EntityStore> ref = this.entitiesByUuid.get(uuid);
      return ref != null && ref.isValid() ? ref : null;
   }

   public void putUuid(@Nonnull UUID uuid, @Nonnull Ref<EntityStore> ref) {
      this.entitiesByUuid.put(uuid, ref);
   }

   public void removeUuid(@Nonnull UUID uuid, @Nonnull Ref<EntityStore> ref) {
      this.entitiesByUuid.remove(uuid, ref);
   }
}
