package com.hypixel.hytale.server.core.modules.projectile;

import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.modules.projectile.component.HitSphere;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * Plugin for projectiles: registers the {@link HitSphere} component a projectile hits entities with.
 */
public class ProjectileModule extends JavaPlugin {
   @Nonnull
   public static final PluginManifest MANIFEST = PluginManifest.corePlugin(ProjectileModule.class).build();
   private static ProjectileModule instance;
   private ComponentType<EntityStore, HitSphere> hitSphereComponentType;

   public ProjectileModule(@Nonnull JavaPluginInit init) {
      super(init);
      instance = this;
   }

   public static ProjectileModule get() {
      return instance;
   }

   @Override
   protected void setup() {
      this.hitSphereComponentType = this.getEntityStoreRegistry().registerComponent(HitSphere.class, () -> new HitSphere(0.0, new Vector3d()));
   }

   @Nonnull
   public ComponentType<EntityStore, HitSphere> getHitSphereComponentType() {
      return this.hitSphereComponentType;
   }
}
