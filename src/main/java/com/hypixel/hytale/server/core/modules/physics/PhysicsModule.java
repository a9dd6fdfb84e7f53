/*
 * Registers the entity components for velocity and physics values on setup and hands out their
 * component types. The manifest declares a dependency on EntityModule.
 */
package com.hypixel.hytale.server.core.modules.physics;

import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.physics.component.PhysicsValues;
import com.hypixel.hytale.server.core.modules.physics.component.Velocity;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * The physics components of entities: velocity and physics values.
 */
public class PhysicsModule extends JavaPlugin {
   @Nonnull
   public static final PluginManifest MANIFEST = PluginManifest.corePlugin(PhysicsModule.class).depends(EntityModule.class).build();
   /**
    * Set by the constructor; Velocity.getComponentType and PhysicsValues.getComponentType go
    * through it, so they need the module built.
    */
   private static PhysicsModule instance;
   /**
    * Null until setup runs, as is the field below.
    */
   private ComponentType<EntityStore, Velocity> velocityComponentType;
   private ComponentType<EntityStore, PhysicsValues> physicsValuesComponentType;

   public PhysicsModule(@Nonnull JavaPluginInit init) {
      super(init);
      instance = this;
   }

   public static PhysicsModule get() {
      return instance;
   }

   @Override
   protected void setup() {
      // Velocity gets only a default constructor, while PhysicsValues is registered with an id and
      // CODEC to read and write it.
      this.velocityComponentType = this.getEntityStoreRegistry().registerComponent(Velocity.class, Velocity::new);
      this.physicsValuesComponentType = this.getEntityStoreRegistry().registerComponent(PhysicsValues.class, "PhysicsValues", PhysicsValues.CODEC);
   }

   public ComponentType<EntityStore, Velocity> getVelocityComponentType() {
      return this.velocityComponentType;
   }

   public ComponentType<EntityStore, PhysicsValues> getPhysicsValuesComponentType() {
      return this.physicsValuesComponentType;
   }
}
