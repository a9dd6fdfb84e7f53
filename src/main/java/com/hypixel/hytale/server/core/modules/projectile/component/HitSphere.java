/*
 * Entity component holding a hit sphere as a radius and a center offset, looked up through the
 * projectile module's component type.
 */
package com.hypixel.hytale.server.core.modules.projectile.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.modules.projectile.ProjectileModule;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public class HitSphere implements Component<EntityStore> {
  private final double radius;
  @Nonnull
  private final Vector3d centerOffset;

  public HitSphere(double radius, @Nonnull Vector3dc centerOffset) {
    this.radius = radius;
    // Copies the offset so later changes to the caller's vector do not move this sphere.
    this.centerOffset = new Vector3d(centerOffset);
  }

  public static ComponentType<EntityStore, HitSphere> getComponentType() {
    return ProjectileModule.get().getHitSphereComponentType();
  }

  public double getRadius() {
    return this.radius;
  }

  @Nonnull
  public Vector3dc getCenterOffset() {
    // Returns the stored vector itself rather than a copy, typed as the read-only Vector3dc view.
    return this.centerOffset;
  }

  @Nonnull
  @Override
  public Component<EntityStore> clone() {
    // Because the constructor copies the offset, the clone gets its own vector.
    return new HitSphere(this.radius, this.centerOffset);
  }
}
