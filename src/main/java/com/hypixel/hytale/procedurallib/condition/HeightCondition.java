/*
 * Draws one double per call, so the result depends on the caller's draw order. A threshold of 0 or
 * below never holds, and one of 1 or above always holds.
 */
package com.hypixel.hytale.procedurallib.condition;

import java.util.Random;

import javax.annotation.Nonnull;

/**
 * Holds with the chance the height threshold gives at the position, drawn from the caller's
 * random source.
 */
public record HeightCondition(@Nonnull IHeightThresholdInterpreter interpreter) implements ICoordinateRndCondition {
   @Override
   public boolean eval(int seed, int x, int y, int z, @Nonnull Random random) {
      return random.nextDouble() < this.interpreter.getThreshold(seed, x, z, y);
   }
}
