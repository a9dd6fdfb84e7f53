/*
 * Combines a flag's bits into an accumulated result; the only operator, Or, sets them with a
 * bitwise OR.
 */
package com.hypixel.hytale.builtin.worldgen.util.condition.flag;

/**
 * How a flag is combined into a result.
 */
public enum FlagOperator {
   Or;

   public int apply(int result, int flag) {
      return result | flag;
   }
}
