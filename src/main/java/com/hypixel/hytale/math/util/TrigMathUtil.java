/*
 * Delegates to Math.atan2 and narrows the double result to float.
 */
package com.hypixel.hytale.math.util;

/**
 * Trigonometry in float precision.
 */
public final class TrigMathUtil {
   private TrigMathUtil() {
   }

   public static float atan2(double y, double x) {
      return (float)Math.atan2(y, x);
   }
}
