/*
 * Makes the protected pivot constructor of CoordinateRotator public; all of the rotation work is
 * inherited unchanged.
 */
package com.hypixel.hytale.procedurallib.random;

/**
 * A rotation about a pivot other than the world origin.
 */
public final class CoordinateOriginRotator extends CoordinateRotator {
   public CoordinateOriginRotator(double pitch, double yaw, double originX, double originY, double originZ) {
      super(pitch, yaw, originX, originY, originZ);
   }
}
