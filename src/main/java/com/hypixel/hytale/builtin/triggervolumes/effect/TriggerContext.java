/*
 * Bundles the values handed to every effect and condition for one handled event; none of them
 * change once the context is built.
 */
package com.hypixel.hytale.builtin.triggervolumes.effect;

import com.hypixel.hytale.builtin.triggervolumes.manager.VolumeEntry;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * What a trigger effect or condition sees when a volume event is handled: the world's entity store, the entity that
 * caused the event (if it still exists), the volume, the event and the signal's tags.
 */
public class TriggerContext {
   @Nonnull
   private final Store<EntityStore> store;
   /**
    * Conditions and effects must handle null here.
    */
   @Nullable
   private final Ref<EntityStore> entityRef;
   /**
    * Has no getter, so effects cannot reach the volume through this class.
    */
   @Nonnull
   private final VolumeEntry volume;
   @Nonnull
   private final TriggerEventType eventType;
   /**
    * Stored as given, not copied.
    */
   @Nonnull
   private final List<SignalTag> tags;

   public TriggerContext(
      @Nonnull Store<EntityStore> store,
      @Nullable Ref<EntityStore> entityRef,
      @Nonnull VolumeEntry volume,
      @Nonnull TriggerEventType eventType,
      @Nonnull List<SignalTag> tags
   ) {
      this.store = store;
      this.entityRef = entityRef;
      this.volume = volume;
      this.eventType = eventType;
      this.tags = tags;
   }

   @Nonnull
   public Store<EntityStore> getStore() {
      return this.store;
   }

   @Nullable
   public Ref<EntityStore> getEntityRef() {
      return this.entityRef;
   }

   @Nonnull
   public TriggerEventType getEventType() {
      return this.eventType;
   }

   @Nonnull
   public List<SignalTag> getTags() {
      return this.tags;
   }
}
