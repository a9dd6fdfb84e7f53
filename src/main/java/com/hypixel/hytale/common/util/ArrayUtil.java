/*
 * Holds zero-length arrays that callers can share instead of allocating a new empty array each
 * time.
 */
package com.hypixel.hytale.common.util;

/**
 * Shared empty arrays.
 */
public final class ArrayUtil {
   public static final String[] EMPTY_STRING_ARRAY = new String[0];
   public static final Integer[] EMPTY_INTEGER_ARRAY = new Integer[0];

   private ArrayUtil() {
   }
}
