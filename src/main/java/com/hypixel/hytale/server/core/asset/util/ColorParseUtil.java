/*
 * Formats a protocol ColorAlpha as lower-case, eight-digit hex text.
 */
package com.hypixel.hytale.server.core.asset.util;

import com.hypixel.hytale.protocol.ColorAlpha;

import javax.annotation.Nonnull;

/**
 * Text forms of the protocol's colors.
 */
public final class ColorParseUtil {
   private ColorParseUtil() {
   }

   /**
    * The color as {@code #rrggbbaa}, alpha last, for example {@code #ff000080} for half-transparent red.
    */
   @Nonnull
   public static String colorToHexAlphaString(@Nonnull ColorAlpha color) {
      // Masking each signed byte with 0xFF gives 0 to 255; a byte of -128 becomes 128 and prints
      // as 80 instead of a negative number.
      return String.format("#%02x%02x%02x%02x", color.red & 0xFF, color.green & 0xFF, color.blue & 0xFF, color.alpha & 0xFF);
   }
}
