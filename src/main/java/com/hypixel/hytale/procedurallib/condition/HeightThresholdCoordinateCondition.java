/*
 * Compares a hashed value in 0..1 with the interpreter's threshold, so the same seed and block
 * always give the same answer and no random state is shared.
 */
package com.hypixel.hytale.procedurallib.condition;

import com.hypixel.hytale.procedurallib.logic.GeneralNoise;

import javax.annotation.Nonnull;

/**
 * Holds with the chance the height threshold gives at a block position, decided by the
 * position's hash so the answer is fixed per seed. It needs a height: columns are refused.
 */
public record HeightThresholdCoordinateCondition(@Nonnull IHeightThresholdInterpreter interpreter) implements ICoordinateCondition {
   @Override
   public boolean eval(int seed, int x, int z) {
      // Column queries always throw, so this condition may only be used where callers pass a y.
      throw new UnsupportedOperationException("A height condition needs a y coordinate");
   }

   @Override
   public boolean eval(int seed, int x, int y, int z) {
      // The interpreter takes y last, after x and z.
      return GeneralNoise.random(seed, x, y, z) < this.interpreter.getThreshold(seed, x, z, y);
   }
}
