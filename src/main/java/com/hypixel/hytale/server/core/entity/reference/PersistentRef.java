/*
 * Stores an entity's ref together with its UUID. getEntity uses the stored ref while it is valid,
 * and otherwise looks the UUID up in the accessor's world and caches the ref it finds.
 */
package com.hypixel.hytale.server.core.entity.reference;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A reference to an entity that outlives the entity's current ref: it keeps the entity's UUID and finds the entity
 * again by it once the ref is no longer valid (after the entity was unloaded and loaded back).
 */
public class PersistentRef {
   @Nullable
   private UUID uuid;
   @Nullable
   private Ref<EntityStore> ref;

   public void setEntity(@Nonnull Ref<EntityStore> ref, @Nonnull UUID uuid) {
      this.ref = ref;
      this.uuid = uuid;
   }

   public void clear() {
      this.ref = null;
      this.uuid = null;
   }

   /**
    * The entity's valid ref, or null when no entity is set or it is not in the accessor's world now.
    */
   @Nullable
   public Ref<EntityStore> getEntity(@Nonnull ComponentAccessor<EntityStore> accessor) {
      if (this.ref != null && this.ref.isValid()) {
         return this.ref;
      }

      if (this.uuid == null) {
         return null;
      }

      // A found ref replaces the cached one, so the next call skips the lookup; on a miss the old
      // invalid ref and the UUID are kept for later attempts.
      Ref<EntityStore> found = accessor.getExternalData().getRefFromUUID(this.uuid);
      if (found != null && found.isValid()) {
         this.ref = found;
         return found;
      }

      return null;
   }
}
