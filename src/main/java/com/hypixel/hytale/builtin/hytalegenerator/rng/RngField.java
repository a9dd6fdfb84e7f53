/*
 * Hashes a position by folding the seed and then each coordinate in turn with xor and a mix, so a
 * change in any coordinate changes the result.
 */
package com.hypixel.hytale.builtin.hytalegenerator.rng;

import javax.annotation.Nonnull;

import org.joml.Vector3dc;

/**
 * A random seed for every position, fixed by the field's seed: the same position always gets the
 * same value, so results do not depend on visiting order.
 */
public class RngField {
   private final long seed;

   public RngField(int seed) {
      // The int seed widens with its sign, so negative seeds fill the upper bits.
      this.seed = seed;
   }

   public long get(@Nonnull Vector3dc position) {
      // Uses exact bit patterns, so 0.0 and -0.0 give different values and a position has to match
      // exactly to repeat its result.
      long hash = mix(this.seed ^ Double.doubleToLongBits(position.x()));
      hash = mix(hash ^ Double.doubleToLongBits(position.y()));
      return mix(hash ^ Double.doubleToLongBits(position.z()));
   }

   /**
    * SplitMix64 finaliser: spreads every input bit over the whole result.
    */
   private static long mix(long value) {
      value += 0x9E3779B97F4A7C15L;
      value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
      value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
      return value ^ (value >>> 31);
   }
}
