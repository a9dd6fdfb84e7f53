/*
 * Carries one result recorded by CollisionModule.findCollisions: the fraction of the move at which
 * the box meets one block box.
 */
package com.hypixel.hytale.server.core.modules.collision;

/**
 * A block that a moving box runs into: how far along the move (0 to 1) the box touches it.
 */
public class BlockCollisionData {
   public final double collisionStart;

   public BlockCollisionData(double collisionStart) {
      this.collisionStart = collisionStart;
   }
}
