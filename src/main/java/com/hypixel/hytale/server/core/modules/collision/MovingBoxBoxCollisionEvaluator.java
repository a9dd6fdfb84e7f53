/*
 * Computes when a box moving in a straight line first touches a fixed box, shifted by an offset,
 * using entry and exit fractions of the move on each axis. setComputeOverlaps decides whether
 * boxes that already overlap count as colliding at once.
 */
package com.hypixel.hytale.server.core.modules.collision;

import com.hypixel.hytale.math.shape.Box;

import javax.annotation.Nonnull;

import org.joml.Vector3dc;

/**
 * Sweeps a box along a move against a fixed box. A box that already overlaps the fixed one collides at the start
 * only when overlaps are computed; otherwise it may move out freely.
 */
public class MovingBoxBoxCollisionEvaluator {
   private boolean computeOverlaps;

   public void setComputeOverlaps(boolean computeOverlaps) {
      this.computeOverlaps = computeOverlaps;
   }

   /**
    * The fraction of the move (0 to 1) at which the moving box first touches the fixed box moved by (x, y, z), or
    * NaN when it does not within the move.
    */
   public double collisionStart(@Nonnull Box moving, @Nonnull Vector3dc move, @Nonnull Box fixed, double x, double y, double z) {
      // enter is the latest fraction at which the boxes meet on any axis, and exit is the earliest
      // fraction at which they part on any axis. The boxes touch during the move only while enter
      // < exit.
      double enter = Double.NEGATIVE_INFINITY;
      double exit = Double.POSITIVE_INFINITY;
      boolean overlapping = true;

      for (int axis = 0; axis < 3; axis++) {
         // Example on x with moving [0,1], fixed [2,3], no offset and a move of 4: gapBefore is 1
         // and gapAfter is -3, so enter becomes 0.25 and exit becomes 0.75.
         double gapBefore = fixed.min.get(axis) + offset(axis, x, y, z) - moving.max.get(axis);
         double gapAfter = moving.min.get(axis) - (fixed.max.get(axis) + offset(axis, x, y, z));
         double d = move.get(axis);
         overlapping &= gapBefore < -BoxBlockIntersectionEvaluator.EPSILON && gapAfter < -BoxBlockIntersectionEvaluator.EPSILON;
         if (d > 0.0) {
            enter = Math.max(enter, gapBefore / d);
            exit = Math.min(exit, -gapAfter / d);
         } else if (d < 0.0) {
            enter = Math.max(enter, gapAfter / -d);
            exit = Math.min(exit, -gapBefore / -d);
         } else if (gapBefore >= -BoxBlockIntersectionEvaluator.EPSILON || gapAfter >= -BoxBlockIntersectionEvaluator.EPSILON) {
            // Not moving on this axis and apart (or only touching) on it: never meets.
            return Double.NaN;
         }
      }

      if (overlapping) {
         return this.computeOverlaps ? 0.0 : Double.NaN;
      } else {
         // A slightly negative enter, allowed by the tolerance, is clamped to 0. An enter above 1
         // means contact would only come after the move ends, so NaN is returned.
         return enter < exit && enter >= -BoxBlockIntersectionEvaluator.EPSILON && enter <= 1.0 ? Math.max(enter, 0.0) : Double.NaN;
      }
   }

   private static double offset(int axis, double x, double y, double z) {
      return axis == 0 ? x : axis == 1 ? y : z;
   }
}
