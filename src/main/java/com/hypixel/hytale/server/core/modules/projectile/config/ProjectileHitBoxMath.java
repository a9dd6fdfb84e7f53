/*
 * Scales a box about its own center while keeping every dimension at or above a given minimum.
 */
package com.hypixel.hytale.server.core.modules.projectile.config;

import com.hypixel.hytale.math.shape.Box;

import javax.annotation.Nonnull;

public final class ProjectileHitBoxMath {
  private ProjectileHitBoxMath() {
    throw new IllegalStateException("ProjectileHitBoxMath can't be instantiated");
  }

  @Nonnull
  public static Box scaleAroundCenter(@Nonnull Box box, double scale, double minimumDimension) {
    // Works in half sizes: a box 2 wide, scaled by 1.5 with a minimum of 4, gives max(2 * 0.75, 2)
    // = 2, so the full width becomes 4.
    double halfScale = scale * 0.5;
    double minimumHalfDimension = minimumDimension * 0.5;
    double halfWidth = Math.max(box.width() * halfScale, minimumHalfDimension);
    double halfHeight = Math.max(box.height() * halfScale, minimumHalfDimension);
    double halfDepth = Math.max(box.depth() * halfScale, minimumHalfDimension);
    return new Box().extend(halfWidth, halfHeight, halfDepth).offset(box.middleX(), box.middleY(), box.middleZ());
  }
}
