/*
 * A single shared instance that accepts every position and leaves the caller's Random untouched,
 * so later draws come out as if it had never been asked.
 */
package com.hypixel.hytale.procedurallib.condition;

import java.util.Random;

import javax.annotation.Nonnull;

/**
 * The random coordinate condition that always holds, without drawing.
 */
public final class DefaultCoordinateRndCondition implements ICoordinateRndCondition {
   public static final DefaultCoordinateRndCondition DEFAULT_TRUE = new DefaultCoordinateRndCondition();

   private DefaultCoordinateRndCondition() {
   }

   @Override
   public boolean eval(int seed, int x, int y, int z, @Nonnull Random random) {
      return true;
   }
}
