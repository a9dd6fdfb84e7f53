/*
 * Keeps an entity's velocity in one mutable vector it owns, exposed read-only and changed only
 * through its setters.
 */
package com.hypixel.hytale.server.core.modules.physics.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.modules.physics.PhysicsModule;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * An entity's velocity, in blocks per second.
 */
public class Velocity implements Component<EntityStore> {
   @Nonnull
   private final Vector3d velocity = new Vector3d();

   @Nonnull
   public static ComponentType<EntityStore, Velocity> getComponentType() {
      return PhysicsModule.get().getVelocityComponentType();
   }

   @Nonnull
   public Vector3dc getVelocity() {
      // Returns the live vector behind a read-only view, so callers see later changes; copy it to
      // keep a value, as the flight system does.
      return this.velocity;
   }

   public double getY() {
      return this.velocity.y;
   }

   public void setY(double y) {
      this.velocity.y = y;
   }

   public void set(double x, double y, double z) {
      this.velocity.set(x, y, z);
   }

   public void setZero() {
      this.velocity.zero();
   }

   @Nonnull
   @Override
   public Velocity clone() {
      Velocity copy = new Velocity();
      // Copies the values rather than sharing the vector, so the clone changes on its own.
      copy.velocity.set(this.velocity);
      return copy;
   }
}
