/*
 * Random's seeded constructor calls the overridden setSeed, which fills state. The field has no
 * initializer, so that value is not reset after super returns. Each next step is one xorshift
 * round and a multiply whose top bits are returned.
 */
package com.hypixel.hytale.math.util;

import java.util.Random;

/**
 * An unsynchronised {@link Random} (xorshift64*) for single-threaded, seeded sequences.
 */
public class FastRandom extends Random {
   private long state;

   public FastRandom() {
      this(System.nanoTime());
   }

   public FastRandom(long seed) {
      super(seed);
   }

   @Override
   public void setSeed(long seed) {
      long state = seed ^ 0x5DEECE66DL;
      // Zero is the one state xorshift never leaves, so it is replaced by a fixed odd constant.
      this.state = state == 0L ? 0x9E3779B97F4A7C15L : state;
   }

   @Override
   protected int next(int bits) {
      long x = this.state;
      x ^= x >>> 12;
      x ^= x << 25;
      x ^= x >>> 27;
      this.state = x;
      return (int)(x * 0x2545F4914F6CDD1DL >>> 64 - bits);
   }
}
