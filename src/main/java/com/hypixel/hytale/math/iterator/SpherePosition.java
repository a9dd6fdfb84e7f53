/*
 * Bare public fields with no validation, read directly after each advance.
 */
package com.hypixel.hytale.math.iterator;

/**
 * The position a {@link SphereSpiralIterator} is at, overwritten on every advance.
 */
public final class SpherePosition {
   public int x;
   public int y;
   public int z;
   public int distSq;
}
