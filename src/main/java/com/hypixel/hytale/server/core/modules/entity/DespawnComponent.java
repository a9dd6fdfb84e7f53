/*
 * A component holding the instant at which its entity should be removed, plus a ticking system
 * that compares that instant with the store's TimeResource clock on every tick and queues the
 * removal.
 */
package com.hypixel.hytale.server.core.modules.entity;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.modules.time.TimeResource;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.time.Instant;

import javax.annotation.Nonnull;

/**
 * Removes its entity once the store's time reaches the despawn instant.
 */
public class DespawnComponent implements Component<EntityStore> {
   @Nonnull
   private final Instant despawnAt;

   @Nonnull
   public static ComponentType<EntityStore, DespawnComponent> getComponentType() {
      return EntityModule.get().getDespawnComponentType();
   }

   @Nonnull
   public static DespawnComponent despawnInSeconds(@Nonnull TimeResource time, float seconds) {
      // The seconds are converted to nanoseconds and added to the current time. For example, 2.5
      // becomes 2,500,000,000 ns.
      return new DespawnComponent(time.getNow().plusNanos((long)(seconds * 1.0E9)));
   }

   public DespawnComponent() {
      // With Instant.MAX, the removal test passes only when the clock equals Instant.MAX itself.
      this(Instant.MAX);
   }

   public DespawnComponent(@Nonnull Instant despawnAt) {
      this.despawnAt = despawnAt;
   }

   @Nonnull
   @Override
   public DespawnComponent clone() {
      // Returning the same object is enough, because the only field is final and Instant is
      // immutable.
      return this;
   }

   /**
    * Removes every entity whose despawn instant has passed.
    */
   public static class DespawnSystem extends EntityTickingSystem<EntityStore> {
      @Nonnull
      @Override
      public Query<EntityStore> getQuery() {
         return getComponentType();
      }

      @Override
      public void tick(
         float dt, int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer
      ) {
         Instant now = store.getResource(TimeResource.getResourceType()).getNow();
         // The test is not-before, so removal also happens when the clock equals the despawn
         // instant exactly.
         if (!now.isBefore(archetypeChunk.getComponent(index, getComponentType()).despawnAt)) {
            // The removal is queued on the command buffer rather than performed on the store while
            // its chunk is being iterated.
            commandBuffer.removeEntity(archetypeChunk.getReferenceTo(index), EntityStore.REGISTRY.newHolder(), RemoveReason.REMOVE);
         }
      }
   }
}
