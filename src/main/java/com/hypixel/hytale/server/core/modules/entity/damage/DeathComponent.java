/*
 * A stateless marker component registered through EntityModule. It has no fields, so clone just
 * makes a new empty instance and any two instances are interchangeable.
 */
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Marks an entity that has died.
 */
public class DeathComponent implements Component<EntityStore> {
   @Nonnull
   public static ComponentType<EntityStore, DeathComponent> getComponentType() {
      return EntityModule.get().getDeathComponentType();
   }

   @Nonnull
   @Override
   public DeathComponent clone() {
      return new DeathComponent();
   }
}
