/*
 * Marker component with no state: its presence on a projectile entity is the whole signal. One
 * shared INSTANCE is used, the private constructor allows no other, and clone returns it.
 */
package com.hypixel.hytale.server.core.modules.projectile.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.modules.projectile.ProjectileModule;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Marks a projectile that flies through blocks.
 */
public class SpectralProjectile implements Component<EntityStore> {
   public static final SpectralProjectile INSTANCE = new SpectralProjectile();

   private SpectralProjectile() {
   }

   @Nonnull
   public static ComponentType<EntityStore, SpectralProjectile> getComponentType() {
      return ProjectileModule.get().getSpectralProjectileComponentType();
   }

   @Nonnull
   @Override
   public SpectralProjectile clone() {
      return this;
   }
}
