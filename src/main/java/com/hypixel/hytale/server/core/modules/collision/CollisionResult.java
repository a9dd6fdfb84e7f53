/*
 * Holds one collision search's configuration, the two evaluators the search uses, and the block
 * collisions it records. The config and evaluators are created once and kept for the life of the
 * object. The collision list is filled through addBlockCollision and emptied with
 * clearBlockCollisions, so the object can be reused from one search to the next.
 */
package com.hypixel.hytale.server.core.modules.collision;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The settings of a collision search and the block collisions it found; reusable across searches.
 */
public class CollisionResult {
   @Nonnull
   private final CollisionConfig config = new CollisionConfig();
   @Nonnull
   private final BoxBlockIntersectionEvaluator boxBlockIntersection = new BoxBlockIntersectionEvaluator();
   @Nonnull
   private final MovingBoxBoxCollisionEvaluator movingBoxBoxCollision = new MovingBoxBoxCollisionEvaluator();
   @Nonnull
   private final List<BlockCollisionData> blockCollisions = new ArrayList<>();

   @Nonnull
   public CollisionConfig getConfig() {
      return this.config;
   }

   @Nonnull
   public BoxBlockIntersectionEvaluator getBoxBlockIntersection() {
      return this.boxBlockIntersection;
   }

   @Nonnull
   public MovingBoxBoxCollisionEvaluator getMovingBoxBoxCollision() {
      return this.movingBoxBoxCollision;
   }

   /** The block collision earliest along the move, or null when none was found. */
   @Nullable
   public BlockCollisionData getFirstBlockCollision() {
      // Scans every recorded collision once. Because the comparison is a strict less-than, a tie
      // keeps the collision that was added first, and an empty list leaves first as null.
      BlockCollisionData first = null;

      for (BlockCollisionData collision : this.blockCollisions) {
         if (first == null || collision.collisionStart < first.collisionStart) {
            first = collision;
         }
      }

      return first;
   }

   void addBlockCollision(@Nonnull BlockCollisionData collision) {
      this.blockCollisions.add(collision);
   }

   /**
    * Empties the list so that a reused result does not report collisions from an earlier search.
    */
   void clearBlockCollisions() {
      this.blockCollisions.clear();
   }
}
