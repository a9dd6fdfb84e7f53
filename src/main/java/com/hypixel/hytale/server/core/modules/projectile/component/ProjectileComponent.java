/*
 * Links a projectile entity to the ProjectileConfig it was spawned from and to the entity that
 * cast it. Both are fixed at construction and read through getters; clone returns the same
 * instance, so copies share them.
 */
package com.hypixel.hytale.server.core.modules.projectile.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.modules.projectile.ProjectileModule;
import com.hypixel.hytale.server.core.modules.projectile.config.ProjectileConfig;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * A flying projectile: the config it was spawned from and its caster, on whose behalf its hits run
 * and whom it never hits.
 */
public class ProjectileComponent implements Component<EntityStore> {
   @Nonnull
   private final ProjectileConfig config;
   /**
    * Kept exactly as given; its validity is not checked here, so readers must check it before use.
    */
   @Nonnull
   private final Ref<EntityStore> casterRef;

   public ProjectileComponent(@Nonnull ProjectileConfig config, @Nonnull Ref<EntityStore> casterRef) {
      this.config = config;
      this.casterRef = casterRef;
   }

   @Nonnull
   public static ComponentType<EntityStore, ProjectileComponent> getComponentType() {
      return ProjectileModule.get().getProjectileComponentType();
   }

   @Nonnull
   public ProjectileConfig getConfig() {
      return this.config;
   }

   @Nonnull
   public Ref<EntityStore> getCasterRef() {
      return this.casterRef;
   }

   @Nonnull
   @Override
   public ProjectileComponent clone() {
      // Returns this: both fields are final, so a copy has no state of its own to keep apart.
      return this;
   }
}
