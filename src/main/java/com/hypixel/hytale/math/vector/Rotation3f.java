/*
 * A mutable holder of three float angles that are never wrapped or normalised. The copy
 * constructor gives an independent instance.
 */
package com.hypixel.hytale.math.vector;

import com.hypixel.hytale.math.Axis;

import javax.annotation.Nonnull;

/**
 * A mutable rotation as pitch (about X), yaw (about Y) and roll (about Z), in radians. Yaw 0 faces
 * -Z and a positive pitch looks up.
 */
public class Rotation3f {
   /**
    * All components NaN: "no rotation given". Copy it before use; do not change it.
    */
   public static final Rotation3f NaN = new Rotation3f(Float.NaN, Float.NaN, Float.NaN);
   private float pitch;
   private float yaw;
   private float roll;

   public Rotation3f() {
   }

   public Rotation3f(float pitch, float yaw, float roll) {
      this.pitch = pitch;
      this.yaw = yaw;
      this.roll = roll;
   }

   public Rotation3f(@Nonnull Rotation3f other) {
      this(other.pitch, other.yaw, other.roll);
   }

   public float pitch() {
      return this.pitch;
   }

   public float yaw() {
      return this.yaw;
   }

   public float roll() {
      return this.roll;
   }

   public void setYaw(float yaw) {
      this.yaw = yaw;
   }

   public void setRoll(float roll) {
      this.roll = roll;
   }

   /**
    * Adds an angle given in degrees to the component turning about the axis.
    */
   public void addRotationOnAxis(@Nonnull Axis axis, float degrees) {
      // Degrees are added without wrapping, so four 90-degree turns about Y add about 6.283 to yaw
      // rather than returning it to its start. MathUtil.wrapAngle brings a value back into [-PI,
      // PI).
      float radians = (float)Math.toRadians(degrees);
      switch (axis) {
         case X -> this.pitch += radians;
         case Y -> this.yaw += radians;
         case Z -> this.roll += radians;
      }
   }
}
