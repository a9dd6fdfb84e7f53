package com.hypixel.hytale.server.core.util;

/**
 * A filler is a block of a multi-block that points back to its origin: it packs the filler's offset from the origin
 * as three signed 5-bit fields, x in bits 0-4, y in bits 5-9 and z in bits 10-14 (0 means the origin itself).
 */
public final class FillerBlockUtil {
   private FillerBlockUtil() {
   }

   public static int unpackX(int filler) {
      return filler << 27 >> 27;
   }

   public static int unpackY(int filler) {
      return filler << 22 >> 27;
   }

   public static int unpackZ(int filler) {
      return filler << 17 >> 27;
   }
}
