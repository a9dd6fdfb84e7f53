/*
 * A single shared instance that accepts every column and every block position, whatever the seed.
 * The private constructor keeps DEFAULT_TRUE the only instance.
 */
package com.hypixel.hytale.procedurallib.condition;

/**
 * The coordinate condition that always holds.
 */
public final class DefaultCoordinateCondition implements ICoordinateCondition {
   public static final DefaultCoordinateCondition DEFAULT_TRUE = new DefaultCoordinateCondition();

   private DefaultCoordinateCondition() {
   }

   @Override
   public boolean eval(int seed, int x, int z) {
      return true;
   }

   @Override
   public boolean eval(int seed, int x, int y, int z) {
      return true;
   }
}
