/*
 * Stores enum flags as bits of one int, with bit n for ordinal n. The constructor sets each given
 * flag, and is and set mask that bit.
 */
package com.hypixel.hytale.common.collection;

import javax.annotation.Nonnull;

/**
 * A small set of enum flags kept as bits by ordinal (at most 32 constants).
 */
public class Flags<T extends Enum<T>> {
   private int bits;

   @SafeVarargs
   public Flags(@Nonnull T... flags) {
      for (T flag : flags) {
         this.set(flag, true);
      }
   }

   public boolean is(@Nonnull T flag) {
      return (this.bits & 1 << flag.ordinal()) != 0;
   }

   public void set(@Nonnull T flag, boolean value) {
      if (value) {
         this.bits |= 1 << flag.ordinal();
      } else {
         // Clears only this flag's bit and leaves the others unchanged.
         this.bits &= ~(1 << flag.ordinal());
      }
   }
}
