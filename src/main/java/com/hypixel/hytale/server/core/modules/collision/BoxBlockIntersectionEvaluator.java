/*
 * Holds one box placed in world space by setBox and compares it with block boxes offset by a block
 * origin, with a tolerance of EPSILON on every face. setBox must run before intersects or isOnTop,
 * since both read the stored box.
 */
package com.hypixel.hytale.server.core.modules.collision;

import com.hypixel.hytale.math.shape.Box;

import javax.annotation.Nonnull;

import org.joml.Vector3dc;

/**
 * Tests a box standing at a position against the boxes of blocks. Faces that only touch do not intersect.
 */
public class BoxBlockIntersectionEvaluator {
   static final double EPSILON = 1.0E-5;
   /**
    * The box is reused across calls and overwritten by setBox, and getBox returns this same
    * object.
    */
   private final Box box = new Box();

   /** Sets the tested box: the given box moved to the position. */
   public void setBox(@Nonnull Box box, @Nonnull Vector3dc position) {
      this.box.min.set(box.min).add(position);
      this.box.max.set(box.max).add(position);
   }

   /** The tested box in world coordinates. */
   @Nonnull
   public Box getBox() {
      return this.box;
   }

   /** Whether the tested box and the block box (moved to the block's origin) share some volume. */
   public boolean intersects(@Nonnull Box block, double x, double y, double z) {
      // The comparisons are strict and shrunk by EPSILON, so boxes that share a face, or overlap
      // by no more than EPSILON, do not count as intersecting.
      return this.overlapsHorizontally(block, x, z) && this.box.min.y < block.max.y + y - EPSILON && this.box.max.y > block.min.y + y + EPSILON;
   }

   /** Whether the tested box stands on the block box: its bottom on the block's top, over some of its area. */
   public boolean isOnTop(@Nonnull Box block, double x, double y, double z) {
      // Example: a block top at 1.0 and a box bottom at 1.000004 are within EPSILON, so the box is
      // on top.
      return this.overlapsHorizontally(block, x, z) && Math.abs(this.box.min.y - (block.max.y + y)) <= EPSILON;
   }

   private boolean overlapsHorizontally(@Nonnull Box block, double x, double z) {
      // Also used by isOnTop, so standing needs real horizontal overlap; a box that only touches a
      // block's side is not on it.
      return this.box.min.x < block.max.x + x - EPSILON
         && this.box.max.x > block.min.x + x + EPSILON
         && this.box.min.z < block.max.z + z - EPSILON
         && this.box.max.z > block.min.z + z + EPSILON;
   }
}
