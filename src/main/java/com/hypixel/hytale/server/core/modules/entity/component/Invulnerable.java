/*
 * Stateless marker component whose only instance is INSTANCE. The private constructor, the
 * self-returning clone and EntityModule's marker codec all yield that same object.
 */
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Marks an entity that takes no damage.
 */
public class Invulnerable implements Component<EntityStore> {
   public static final Invulnerable INSTANCE = new Invulnerable();

   @Nonnull
   public static ComponentType<EntityStore, Invulnerable> getComponentType() {
      return EntityModule.get().getInvulnerableComponentType();
   }

   private Invulnerable() {
   }

   @Nonnull
   @Override
   public Invulnerable clone() {
      // With no fields there is nothing to copy, so the clone is the instance itself.
      return this;
   }
}
