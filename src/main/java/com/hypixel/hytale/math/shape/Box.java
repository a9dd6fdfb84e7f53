/*
 * Holds two final but mutable joml vectors that callers may read and change directly. Nothing
 * keeps min at or below max, so a reversed box gives negative sizes.
 */
package com.hypixel.hytale.math.shape;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * An axis-aligned box from min to max. Methods that change it return it for chaining.
 */
public class Box {
   @Nonnull
   public final Vector3d min;
   @Nonnull
   public final Vector3d max;

   /**
    * The empty box at the origin.
    */
   public Box() {
      this.min = new Vector3d();
      this.max = new Vector3d();
   }

   public Box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
      this.min = new Vector3d(minX, minY, minZ);
      this.max = new Vector3d(maxX, maxY, maxZ);
   }

   @Nonnull
   public Vector3d getMin() {
      // Returns the live corner, not a copy, so changing it changes the box.
      return this.min;
   }

   @Nonnull
   public Vector3d getMax() {
      return this.max;
   }

   public double width() {
      return this.max.x - this.min.x;
   }

   public double height() {
      return this.max.y - this.min.y;
   }

   public double depth() {
      return this.max.z - this.min.z;
   }

   public double middleX() {
      return (this.min.x + this.max.x) * 0.5;
   }

   public double middleY() {
      return (this.min.y + this.max.y) * 0.5;
   }

   public double middleZ() {
      return (this.min.z + this.max.z) * 0.5;
   }

   /**
    * Grows the box by the given amounts on both sides of each axis.
    */
   @Nonnull
   public Box extend(double x, double y, double z) {
      // Negative amounts shrink the box. For example, (0,0,0)-(1,1,1) extended by (0.5, 0, 0) runs
      // from -0.5 to 1.5 on x, width 2.
      this.min.sub(x, y, z);
      this.max.add(x, y, z);
      return this;
   }

   @Nonnull
   public Box offset(double x, double y, double z) {
      this.min.add(x, y, z);
      this.max.add(x, y, z);
      return this;
   }
}
