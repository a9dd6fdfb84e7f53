/*
 * A stateless marker component with a single shared INSTANCE. The constructor is private and clone
 * returns the same object, so adding it to many entities never makes copies and there is nothing
 * to copy per entity.
 */
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Marks an entity that projectiles fly through.
 */
public class ProjectilePassthrough implements Component<EntityStore> {
   public static final ProjectilePassthrough INSTANCE = new ProjectilePassthrough();

   @Nonnull
   public static ComponentType<EntityStore, ProjectilePassthrough> getComponentType() {
      return EntityModule.get().getProjectilePassthroughComponentType();
   }

   private ProjectilePassthrough() {
   }

   @Nonnull
   @Override
   public ProjectilePassthrough clone() {
      return this;
   }
}
