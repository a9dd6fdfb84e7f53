/*
 * Computes one step of vertical velocity for a falling entity: gravity first, then quadratic drag
 * on the new speed, with the result written back into Velocity.
 */
package com.hypixel.hytale.server.core.modules.entity.item;

import com.hypixel.hytale.math.shape.Box;
import com.hypixel.hytale.server.core.modules.physics.component.PhysicsValues;
import com.hypixel.hytale.server.core.modules.physics.component.Velocity;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * The physics of loose entities before they move: gravity and air drag.
 */
public final class ItemPrePhysicsSystem {
   /** Blocks per second squared. */
   public static final double GRAVITY = 32.0;

   private ItemPrePhysicsSystem() {
   }

   /**
    * Accelerates the velocity by gravity for dt seconds, less air drag, which grows with the square of the speed and
    * the box's horizontal area and shrinks with the mass. The position is where the entity is before it moves.
    */
   public static void applyGravity(float dt, @Nonnull Box box, @Nonnull PhysicsValues physicsValues, @Nonnull Vector3d position, @Nonnull Velocity velocity) {
      double velocityY = velocity.getY() - (physicsValues.isInvertedGravity() ? -GRAVITY : GRAVITY) * dt;
      double drag = 0.5 * physicsValues.getDragCoefficient() * box.width() * box.depth() * velocityY * velocityY / physicsValues.getMass() * dt;
      // Drag is capped at the speed, so it can slow the entity to 0 but never reverse it, and only
      // Y changes. For example, from rest with dt 0.05, velocityY is -1.6; with drag coefficient
      // 1, a 0.25 by 0.25 box and mass 1, drag is 0.004 and the new velocity is -1.596.
      velocity.setY(velocityY - Math.signum(velocityY) * Math.min(Math.abs(velocityY), drag));
   }
}
