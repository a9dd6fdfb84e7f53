/*
 * Tests whether a sphere moving along a segment touches an axis-aligned box and gives the first
 * contact time as a fraction of the motion. The Vector-based entry points either shift the box or
 * move the motion into a Y-rotated node frame, then call the scalar test. The scalar test clips
 * against the box grown by the radius on every axis. When the entry point lies beyond two or three
 * faces, it recomputes the time against the rounded edges.
 */
package com.hypixel.hytale.server.core.modules.collision;

import com.hypixel.hytale.math.shape.Box;

import javax.annotation.Nonnull;

import org.joml.Vector2d;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class SweptSphereMath {
   private static final double NO_HIT = Double.MAX_VALUE;
   private static final double PARALLEL_EPSILON = 1.0E-12;

   private SweptSphereMath() {
      throw new IllegalStateException("SweptSphereMath can't be instantiated");
   }

   /**
    * Box bounds are relative to (x, y, z), so they are shifted by that offset before the scalar
    * test.
    */
   public static boolean intersectSweptSphereAABB(@Nonnull Vector3dc start, @Nonnull Vector3dc dir, double radius, double x, double y, double z, @Nonnull Box box, @Nonnull Vector2d minMax) {
      Vector3d boxMin = box.getMin();
      Vector3d boxMax = box.getMax();
      double minX = x + boxMin.x;
      double minY = y + boxMin.y;
      double minZ = z + boxMin.z;
      double maxX = x + boxMax.x;
      double maxY = y + boxMax.y;
      double maxZ = z + boxMax.z;
      return intersectSweptSphereAABB(start.x(), start.y(), start.z(), dir.x(), dir.y(), dir.z(), radius, minX, minY, minZ, maxX, maxY, maxZ, minMax);
   }

   /**
    * The motion is moved into the box's frame rather than the box into the world: the start is
    * taken relative to modelPosition, rotated about Y by rotY and offset by minNodeWorld, and the
    * direction gets only the rotation. Because this map is affine, a time in the local frame marks
    * the same point of the world motion.
    */
   public static boolean intersectSweptSphereRotatedAABB(@Nonnull Vector3dc start, @Nonnull Vector3dc dir, double radius, @Nonnull Vector3dc modelPosition, double rotY, @Nonnull Vector3dc minNodeWorld, @Nonnull Box nodeBox, @Nonnull Vector2d minMax) {
      double sin = Math.sin(rotY);
      double cos = Math.cos(rotY);
      double relativeX = start.x() - modelPosition.x();
      double relativeZ = start.z() - modelPosition.z();
      double localStartX = relativeX * cos - relativeZ * sin - minNodeWorld.x();
      double localStartY = start.y() - modelPosition.y() - minNodeWorld.y();
      double localStartZ = relativeX * sin + relativeZ * cos - minNodeWorld.z();
      double localDirX = dir.x() * cos - dir.z() * sin;
      double localDirZ = dir.x() * sin + dir.z() * cos;
      Vector3d boxMin = nodeBox.getMin();
      Vector3d boxMax = nodeBox.getMax();
      return intersectSweptSphereAABB(localStartX, localStartY, localStartZ, localDirX, dir.y(), localDirZ, radius, boxMin.x, boxMin.y, boxMin.z, boxMax.x, boxMax.y, boxMax.z, minMax);
   }

   /**
    * dir is the whole displacement, so times run from 0 at start to 1 at start + dir. On true,
    * minMax.x is the first contact time, which is 0 if the sphere already touches the box.
    * minMax.y is the grown-box exit time and is not refined.
    */
   public static boolean intersectSweptSphereAABB(double startX, double startY, double startZ, double dirX, double dirY, double dirZ, double radius, double minX, double minY, double minZ, double maxX, double maxY, double maxZ, @Nonnull Vector2d minMax) {
      // Starting the range at 0 drops contacts behind the start. A box left entirely behind then
      // gets an exit time below 0 and an empty range.
      minMax.x = 0.0;
      minMax.y = Double.MAX_VALUE;
      // The grown box with sharp corners encloses the true rounded shape, so missing any slab
      // means a miss; && skips the later slabs.
      boolean intersects = clipSlab(startX, dirX, minX - radius, maxX + radius, minMax)
         && clipSlab(startY, dirY, minY - radius, maxY + radius, minMax)
         && clipSlab(startZ, dirZ, minZ - radius, maxZ + radius, minMax);
      if (!intersects) {
         return false;
      } else if (minMax.x > 1.0) {
         return false;
      } else if (squaredDistanceToBox(startX, startY, startZ, minX, minY, minZ, maxX, maxY, maxZ) <= radius * radius) {
         minMax.x = 0.0;
         return true;
      } else {
         double hitX = startX + minMax.x * dirX;
         double hitY = startY + minMax.x * dirY;
         double hitZ = startZ + minMax.x * dirZ;
         boolean beyondX = hitX < minX || hitX > maxX;
         boolean beyondY = hitY < minY || hitY > maxY;
         boolean beyondZ = hitZ < minZ || hitZ > maxZ;
         // Bits mark the axes on which the entry point lies outside the unexpanded box: 1 for X, 2
         // for Y, 4 for Z. With at most one bit, the point lies on a flat face, where the slab
         // time is exact. Example: box [0,1]^3, radius 0.5, start (-1,0.5,0.5), dir (2,0,0) enters
         // at t 0.25 with x -0.5, only X outside.
         int outsideAxes = (beyondX ? 1 : 0) | (beyondY ? 2 : 0) | (beyondZ ? 4 : 0);
         if (Integer.bitCount(outsideAxes) <= 1) {
            return true;
         } else {
            // Entry point lies in a rounded edge or corner region; refine against the edge capsules.
            double closestX = hitX < minX ? minX : maxX;
            double closestY = hitY < minY ? minY : maxY;
            double closestZ = hitZ < minZ ? minZ : maxZ;
            // Two bits pick the edge along the third axis, reordering arguments so W is that
            // edge's axis; three bits (a corner) take the earliest of three edges. Example: box
            // [0,1]^3, radius 0.5, start (-1,-1,0.5), dir (2,2,0): slab entry 0.25 is case 3, and
            // the Z edge at (0,0) yields t ≈ 0.323.
            double t = (double)(switch (outsideAxes) {
               case 3 -> sweepEdgeCapsule(startX, startY, startZ, dirX, dirY, dirZ, closestX, closestY, minZ, maxZ, radius);
               case 5 -> sweepEdgeCapsule(startX, startZ, startY, dirX, dirZ, dirY, closestX, closestZ, minY, maxY, radius);
               case 6 -> sweepEdgeCapsule(startY, startZ, startX, dirY, dirZ, dirX, closestY, closestZ, minX, maxX, radius);
               default -> Math.min(
                  sweepEdgeCapsule(startY, startZ, startX, dirY, dirZ, dirX, closestY, closestZ, minX, maxX, radius),
                  Math.min(
                     sweepEdgeCapsule(startX, startZ, startY, dirX, dirZ, dirY, closestX, closestZ, minY, maxY, radius),
                     sweepEdgeCapsule(startX, startY, startZ, dirX, dirY, dirZ, closestX, closestY, minZ, maxZ, radius)
                  )
               );
            });
            // Double.MAX_VALUE from every miss also lands here, so a grown-box entry with no
            // rounded-region contact is rejected.
            if (t > 1.0) {
               return false;
            } else {
               minMax.x = t;
               return true;
            }
         }
      }
   }

   /**
    * Narrows range to the times the coordinate stays within [min, max] and fails once the range is
    * empty. A near-zero direction never crosses the slab, so it passes only if the start is
    * inside.
    */
   private static boolean clipSlab(double start, double dir, double min, double max, @Nonnull Vector2d range) {
      if (Math.abs(dir) < 1.0E-12) {
         return start >= min && start <= max;
      } else {
         double t1 = (min - start) / dir;
         double t2 = (max - start) / dir;
         if (t1 > t2) {
            double temp = t1;
            t1 = t2;
            t2 = temp;
         }

         if (t1 > range.x) {
            range.x = t1;
         }

         if (t2 < range.y) {
            range.y = t2;
         }

         return range.x <= range.y;
      }
   }

   private static double squaredDistanceToBox(double x, double y, double z, double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
      double dx = x < minX ? minX - x : (x > maxX ? x - maxX : 0.0);
      double dy = y < minY ? minY - y : (y > maxY ? y - maxY : 0.0);
      double dz = z < minZ ? minZ - z : (z > maxZ ? z - maxZ : 0.0);
      return dx * dx + dy * dy + dz * dz;
   }

   /**
    * U and V locate the edge line, and W runs along it from minW to maxW. The earliest of the side
    * and two end spheres wins.
    */
   private static double sweepEdgeCapsule(
      double startU, double startV, double startW, double dirU, double dirV, double dirW, double axisU, double axisV, double minW, double maxW, double radius
   ) {
      double side = sweepCylinderSide(startU, startV, startW, dirU, dirV, dirW, axisU, axisV, minW, maxW, radius);
      double capMin = sweepSphere(startU, startV, startW, dirU, dirV, dirW, axisU, axisV, minW, radius);
      double capMax = sweepSphere(startU, startV, startW, dirU, dirV, dirW, axisU, axisV, maxW, radius);
      return Math.min(side, Math.min(capMin, capMax));
   }

   private static double sweepCylinderSide(
      double startU, double startV, double startW, double dirU, double dirV, double dirW, double axisU, double axisV, double minW, double maxW, double radius
   ) {
      // Solves |rel + t·dir|² = r² in the UV plane as a·t² + 2b·t + c = 0, with b the half
      // coefficient, hence discriminant b² − a·c. Motion along W alone never reaches the side.
      double a = dirU * dirU + dirV * dirV;
      if (a < 1.0E-12) {
         return Double.MAX_VALUE;
      } else {
         double relU = startU - axisU;
         double relV = startV - axisV;
         double b = relU * dirU + relV * dirV;
         double c = relU * relU + relV * relV - radius * radius;
         // A start within the radius (c ≤ 0) or moving away from the axis (b ≥ 0) gets no side
         // hit; hits outside [minW, maxW] are left to the end spheres.
         if (!(c <= 0.0) && !(b >= 0.0)) {
            double discriminant = b * b - a * c;
            if (discriminant < 0.0) {
               return Double.MAX_VALUE;
            } else {
               double t = (-b - Math.sqrt(discriminant)) / a;
               double hitW = startW + t * dirW;
               return hitW >= minW && hitW <= maxW ? t : Double.MAX_VALUE;
            }
         } else {
            return Double.MAX_VALUE;
         }
      }
   }

   private static double sweepSphere(
      double startU, double startV, double startW, double dirU, double dirV, double dirW, double centerU, double centerV, double centerW, double radius
   ) {
      double relU = startU - centerU;
      double relV = startV - centerV;
      double relW = startW - centerW;
      double c = relU * relU + relV * relV + relW * relW - radius * radius;
      if (c <= 0.0) {
         return 0.0;
      } else {
         double b = relU * dirU + relV * dirV + relW * dirW;
         // A zero direction makes a and b both 0, so this branch returns first and the division
         // below never divides by zero.
         if (b >= 0.0) {
            return Double.MAX_VALUE;
         } else {
            double a = dirU * dirU + dirV * dirV + dirW * dirW;
            double discriminant = b * b - a * c;
            return discriminant < 0.0 ? Double.MAX_VALUE : (-b - Math.sqrt(discriminant)) / a;
         }
      }
   }
}
