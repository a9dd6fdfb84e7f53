/*
 * Static helper that copies one array's elements into another array of the same length.
 */
package com.hypixel.hytale.builtin.hytalegenerator;

import javax.annotation.Nonnull;

/**
 * Array helpers.
 */
public class ArrayUtil {
   /**
    * Copies every element of source into dest, which must have the same length.
    */
   public static <T> void copy(@Nonnull T[] source, @Nonnull T[] dest) {
      // The assert is checked only with assertions on. Without them, a shorter dest makes
      // arraycopy throw, and a longer dest keeps its tail.
      assert source.length == dest.length;

      System.arraycopy(source, 0, dest, 0, source.length);
   }
}
