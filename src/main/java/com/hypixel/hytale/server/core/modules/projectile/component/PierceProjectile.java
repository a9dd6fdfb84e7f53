/*
 * Tracks a piercing projectile's limits: the launch origin, a maximum distance, a lifetime and the
 * age so far. The caller feeds each tick's time step and current position to tick, which adds to
 * the age and reports when either limit is reached.
 */
package com.hypixel.hytale.server.core.modules.projectile.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.modules.projectile.ProjectileModule;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * A projectile that flies through entities and ends its course once it is the given distance from
 * where it was launched, or its lifetime has run out.
 */
public class PierceProjectile implements Component<EntityStore> {
   @Nonnull
   private final Vector3d origin;
   private final float distance;
   private final float lifetimeS;
   private float ageS;

   public PierceProjectile(@Nonnull Vector3dc origin, float distance, float lifetimeS) {
      // Copies the origin, so later changes to the caller's vector do not move the point distance
      // is measured from.
      this.origin = new Vector3d(origin);
      this.distance = distance;
      this.lifetimeS = lifetimeS;
   }

   @Nonnull
   public static ComponentType<EntityStore, PierceProjectile> getComponentType() {
      return ProjectileModule.get().getPierceProjectileComponentType();
   }

   /**
    * Ages the projectile by dt; true once it is at its distance from its origin or past its
    * lifetime.
    */
   public boolean tick(float dt, @Nonnull Vector3dc position) {
      this.ageS += dt;
      // Distance is measured in a straight line from the origin, not along the path flown. With
      // lifetime 2 and dt 0.5, the fourth call returns true however close the projectile still is.
      return this.origin.distance(position) >= this.distance || this.ageS >= this.lifetimeS;
   }

   @Nonnull
   @Override
   public PierceProjectile clone() {
      PierceProjectile copy = new PierceProjectile(this.origin, this.distance, this.lifetimeS);
      // Carries the age over so a copy ends its course at the same time as the original would.
      copy.ageS = this.ageS;
      return copy;
   }
}
