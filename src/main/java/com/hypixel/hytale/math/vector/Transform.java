/*
 * Keeps references rather than copies: the constructor and setPosition store the caller's objects,
 * so later changes to them show through. The copy constructor duplicates both.
 */
package com.hypixel.hytale.math.vector;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * A position with a rotation, such as a spawn point or where an entity looks from.
 */
public class Transform {
   @Nonnull
   private Vector3d position;
   @Nonnull
   private Rotation3f rotation;

   public Transform(@Nonnull Vector3d position, @Nonnull Rotation3f rotation) {
      this.position = position;
      this.rotation = rotation;
   }

   /**
    * A deep copy.
    */
   public Transform(@Nonnull Transform other) {
      this(new Vector3d(other.position), new Rotation3f(other.rotation));
   }

   @Nonnull
   public Vector3d getPosition() {
      return this.position;
   }

   public void setPosition(@Nonnull Vector3d position) {
      this.position = position;
   }

   @Nonnull
   public Rotation3f getRotation() {
      return this.rotation;
   }

   /**
    * A new unit vector along the rotation's yaw and pitch.
    */
   @Nonnull
   public Vector3d getDirection() {
      // Computed afresh on each call from yaw and pitch only; roll does not affect the direction.
      return Vector3dUtil.setYawPitch(this.rotation.yaw(), this.rotation.pitch(), new Vector3d());
   }
}
