/*
 * Checks ProjectileHitBoxMath.scaleAroundCenter on one box where two sides scale normally and the
 * third falls below the minimum side.
 */
package com.hypixel.hytale.server.core.modules.projectile.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.hypixel.hytale.math.shape.Box;

import java.util.List;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/**
 * Scaling a hit box keeps its centre, scales each side and raises sides below the minimum to it.
 */
class ProjectileHitBoxMathTest {
   @Test
   void scalesAroundTheCentreWithAMinimumSide() {
      // The centre is (2, 4, 3.1); sides 2, 4 and 0.2 scale to 3, 6 and 0.3, and 0.3 is raised to
      // 0.5, giving min (0.5, 1, 2.85) and max (3.5, 7, 3.35).
      Box scaled = ProjectileHitBoxMath.scaleAroundCenter(new Box(1.0, 2.0, 3.0, 3.0, 6.0, 3.2), 1.5, 0.5);
      assertEquals(List.of(new Vector3d(0.5, 1.0, 2.85), new Vector3d(3.5, 7.0, 3.35)), List.of(scaled.getMin(), scaled.getMax()));
   }
}
