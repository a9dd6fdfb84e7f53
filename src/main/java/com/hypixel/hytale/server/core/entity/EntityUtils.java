/*
 * Static helpers that read entity components and fall back to a default in place of null.
 */
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.modules.physics.component.PhysicsValues;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Helpers on entities.
 */
public final class EntityUtils {
   private EntityUtils() {
   }

   /** The entity's physics values, or the defaults when it has none. */
   @Nonnull
   public static PhysicsValues getPhysicsValues(@Nonnull Ref<EntityStore> ref, @Nonnull ComponentAccessor<EntityStore> accessor) {
      PhysicsValues values = accessor.getComponent(ref, PhysicsValues.getComponentType());
      // The same PhysicsValues.DEFAULT object is handed to every caller whose entity lacks the
      // component, so callers never see null.
      return values != null ? values : PhysicsValues.DEFAULT;
   }
}
