/*
 * Applies a fixed rotation matrix, built once in the constructor from pitch and yaw, to
 * coordinates taken relative to an origin. Each axis method computes one row of the product and
 * then adds the origin back. The seed is ignored throughout.
 */
package com.hypixel.hytale.procedurallib.random;

/**
 * Rotates coordinates about an origin: first by pitch about the x axis, then by yaw about the y
 * axis (angles in radians). Two-dimensional coordinates (x, z) are rotated as (x, 0, z).
 */
public class CoordinateRotator implements ICoordinateRandomizer {
   /**
    * Zero angles give an identity matrix, so this instance returns its inputs unchanged.
    */
   public static final CoordinateRotator NONE = new CoordinateRotator(0.0, 0.0);
   private final double originX;
   private final double originY;
   private final double originZ;
   // Rows of the rotation matrix yaw * pitch.
   private final double m00, m01, m02;
   /**
    * Row 1 has no x entry because that term of the product is always zero, which is why randomY
    * ignores x.
    */
   private final double m11, m12;
   private final double m20, m21, m22;

   public CoordinateRotator(double pitch, double yaw) {
      this(pitch, yaw, 0.0, 0.0, 0.0);
   }

   protected CoordinateRotator(double pitch, double yaw, double originX, double originY, double originZ) {
      this.originX = originX;
      this.originY = originY;
      this.originZ = originZ;
      double cp = Math.cos(pitch);
      double sp = Math.sin(pitch);
      double cy = Math.cos(yaw);
      double sy = Math.sin(yaw);
      // Yaw π/2 with pitch 0 gives m00 ≈ 0, m02 = 1 and m20 = -1, so (1, 0, 0) maps to about (0,
      // 0, -1).
      this.m00 = cy;
      this.m01 = sy * sp;
      this.m02 = sy * cp;
      this.m11 = cp;
      this.m12 = -sp;
      this.m20 = -sy;
      this.m21 = cy * sp;
      this.m22 = cy * cp;
   }

   @Override
   public double randomX(int seed, double x, double z) {
      // With a nonzero pitch, the rotated y is dropped, since only x and z are returned.
      return this.randomX(seed, x, 0.0, z);
   }

   @Override
   public double randomZ(int seed, double x, double z) {
      return this.randomZ(seed, x, 0.0, z);
   }

   @Override
   public double randomX(int seed, double x, double y, double z) {
      return this.originX + this.m00 * (x - this.originX) + this.m01 * (y - this.originY) + this.m02 * (z - this.originZ);
   }

   @Override
   public double randomY(int seed, double x, double y, double z) {
      return this.originY + this.m11 * (y - this.originY) + this.m12 * (z - this.originZ);
   }

   @Override
   public double randomZ(int seed, double x, double y, double z) {
      return this.originZ + this.m20 * (x - this.originX) + this.m21 * (y - this.originY) + this.m22 * (z - this.originZ);
   }
}
