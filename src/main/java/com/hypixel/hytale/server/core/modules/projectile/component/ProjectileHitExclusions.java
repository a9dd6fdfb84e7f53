/*
 * Holds the list of entity refs a projectile skips when it tests for hits. Hit handling reads and
 * extends the list through getExcluded. clone copies the list, so a copied projectile starts with
 * the same exclusions but records its own hits separately.
 */
package com.hypixel.hytale.server.core.modules.projectile.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.modules.projectile.ProjectileModule;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import javax.annotation.Nonnull;

/**
 * The entities a projectile never hits, such as those an earlier projectile of the same cast hit.
 */
public class ProjectileHitExclusions implements Component<EntityStore> {
   @Nonnull
   private final ObjectArrayList<Ref<EntityStore>> excluded;

   public ProjectileHitExclusions(@Nonnull ObjectArrayList<Ref<EntityStore>> excluded) {
      // Keeps the caller's list itself, so projectiles built from one list share it and see each
      // other's additions.
      this.excluded = excluded;
   }

   @Nonnull
   public static ComponentType<EntityStore, ProjectileHitExclusions> getComponentType() {
      return ProjectileModule.get().getProjectileHitExclusionsComponentType();
   }

   /**
    * The list itself: a projectile adds each entity it hits, so it hits it only once.
    */
   @Nonnull
   public ObjectArrayList<Ref<EntityStore>> getExcluded() {
      return this.excluded;
   }

   @Nonnull
   @Override
   public ProjectileHitExclusions clone() {
      // Copies only the list; the refs inside it are the same objects.
      return new ProjectileHitExclusions(new ObjectArrayList<>(this.excluded));
   }
}
