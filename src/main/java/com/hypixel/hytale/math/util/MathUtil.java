/*
 * Stateless helpers; the angle functions work in float radians using float copies of PI.
 */
package com.hypixel.hytale.math.util;

/**
 * Rounding, clamping, angle and packing helpers. Floors and ceilings round toward negative and
 * positive infinity, so floor(-0.5) is -1.
 */
public final class MathUtil {
   private static final float PI = (float)Math.PI;
   private static final float TWO_PI = (float)(Math.PI * 2.0);

   private MathUtil() {
   }

   public static int floor(double value) {
      int i = (int)value;
      // The cast truncates toward zero, so a negative non-integer comes out one too high: -0.5
      // casts to 0, is below it, and becomes -1. Whole values such as 2.0 pass through.
      return value < i ? i - 1 : i;
   }

   /**
    * Same result as floor; kept for callers on hot paths.
    */
   public static int fastFloor(double value) {
      return floor(value);
   }

   public static int ceil(double value) {
      int i = (int)value;
      // Mirrors floor: -0.5 casts to 0, is not above it, and stays 0, while 0.5 becomes 1.
      return value > i ? i + 1 : i;
   }

   public static float clamp(float value, float min, float max) {
      return value < min ? min : Math.min(value, max);
   }

   public static double clamp(double value, double min, double max) {
      return value < min ? min : Math.min(value, max);
   }

   /**
    * Rounds half up to the given number of decimal places: round(0.125, 2) is 0.13.
    */
   public static double round(double value, int places) {
      double scale = Math.pow(10.0, places);
      // Half up means toward positive infinity, so round(-0.125, 2) floors -12.0 and gives -0.12.
      return Math.floor(value * scale + 0.5) / scale;
   }

   /**
    * The same angle in radians, in [-PI, PI).
    */
   public static float wrapAngle(float angle) {
      // Java's % keeps the dividend's sign, hence the adjustment below. For example, 4.0 wraps to
      // about -2.283 and -4.0 to about 2.283.
      float wrapped = (angle + PI) % TWO_PI;
      if (wrapped < 0.0F) {
         wrapped += TWO_PI;
      }

      return wrapped - PI;
   }

   /**
    * The signed shortest turn from b to a, in radians, in [-PI, PI).
    */
   public static float compareAngle(float a, float b) {
      return wrapAngle(a - b);
   }

   /**
    * Packs two ints into one long, the first in the high half.
    */
   public static long packLong(int high, int low) {
      return (long)high << 32 | low & 0xFFFFFFFFL;
   }
}
