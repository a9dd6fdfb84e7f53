/*
 * Chains three rounds of mix, folding in one key per round, so the result is a pure function of
 * the keys with no shared state.
 */
package com.hypixel.hytale.math.util;

/**
 * Deterministic hashing of integer keys into pseudo-random values.
 */
public final class HashUtil {
   private HashUtil() {
   }

   /**
    * A value in [0, 1) that depends only on the three keys.
    */
   public static double random(long a, long b, long c) {
      long h = mix(mix(mix(a) ^ b) ^ c);
      // The top 53 bits times 2^-53 reach at most (2^53-1)/2^53, which is below 1.
      return (h >>> 11) * 0x1.0p-53;
   }

   private static long mix(long x) {
      x += 0x9E3779B97F4A7C15L;
      x = (x ^ x >>> 30) * 0xBF58476D1CE4E5B9L;
      x = (x ^ x >>> 27) * 0x94D049BB133111EBL;
      return x ^ x >>> 31;
   }
}
