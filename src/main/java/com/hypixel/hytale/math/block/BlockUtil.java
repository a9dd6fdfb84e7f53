/*
 * Unpacks with sign-extending shifts, so x and z range from -33554432 to 33554431 and y from -2048
 * to 2047. A packed -1L gives -1 on all three.
 */
package com.hypixel.hytale.math.block;

/**
 * Block positions packed into a long: x in the top 26 bits, z in the next 26 and y in the low 12,
 * each as a signed two's-complement field.
 */
public final class BlockUtil {
   private BlockUtil() {
   }

   public static int unpackX(long packed) {
      return (int)(packed >> 38);
   }

   public static int unpackY(long packed) {
      return (int)(packed << 52 >> 52);
   }

   public static int unpackZ(long packed) {
      return (int)(packed << 26 >> 38);
   }
}
