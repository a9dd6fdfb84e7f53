/*
 * Classifies the operating system into TYPE from the os.name property, once, when the class loads.
 */
package com.hypixel.hytale.common.util;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Facts about the operating system the server runs on.
 */
public final class SystemUtil {
   @Nonnull
   public static final SystemUtil.SystemType TYPE = SystemUtil.SystemType.of(System.getProperty("os.name", ""));

   private SystemUtil() {
   }

   public static enum SystemType {
      WINDOWS,
      MACOS,
      LINUX,
      OTHER;

      @Nonnull
      static SystemUtil.SystemType of(@Nonnull String osName) {
         // Lower-cased with Locale.ROOT so the tests do not depend on the default locale. An
         // absent property arrives as the empty string and gives OTHER.
         String name = osName.toLowerCase(Locale.ROOT);
         // The tests run in this order: a prefix check for Windows, prefix checks for Mac, then a
         // substring check for Linux.
         if (name.startsWith("windows")) {
            return WINDOWS;
         } else if (name.startsWith("mac") || name.startsWith("darwin")) {
            return MACOS;
         } else {
            return name.contains("linux") ? LINUX : OTHER;
         }
      }
   }
}
