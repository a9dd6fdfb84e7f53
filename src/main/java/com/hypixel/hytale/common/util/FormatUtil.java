/*
 * Formats nanosecond durations for log messages, choosing the unit from the magnitude.
 */
package com.hypixel.hytale.common.util;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Human-readable formatting for log messages.
 */
public final class FormatUtil {
   private FormatUtil() {
   }

   /**
    * A duration in the largest unit that keeps it at least 1: 1500 gives "1.500us", 2500000000
    * gives "2.500s".
    */
   @Nonnull
   public static String nanosToString(long nanos) {
      // The unit comes from the absolute value, so a negative duration gets the same unit as a
      // positive one and keeps its sign: -1500 gives "-1.500us".
      long abs = Math.abs(nanos);
      if (abs < 1_000L) {
         return nanos + "ns";
      } else if (abs < 1_000_000L) {
         // Locale.ROOT keeps '.' as the decimal mark whatever the locale.
         return String.format(Locale.ROOT, "%.3fus", nanos / 1_000.0);
      } else if (abs < 1_000_000_000L) {
         return String.format(Locale.ROOT, "%.3fms", nanos / 1_000_000.0);
      } else {
         return String.format(Locale.ROOT, "%.3fs", nanos / 1_000_000_000.0);
      }
   }
}
