/*
 * Maps a block's opacity to its one-byte wire value and back.
 */
package com.hypixel.hytale.protocol;

import com.hypixel.hytale.protocol.io.ProtocolException;

/**
 * Whether a block type stops light and the view. One byte on the wire.
 */
public enum Opacity {
   Solid(0),
   Transparent(1);

   public static final Opacity[] VALUES = values();
   private final int value;

   private Opacity(int value) {
      this.value = value;
   }

   public int getValue() {
      return this.value;
   }

   /**
    * Looks up VALUES by index, relying on each value matching its ordinal: 1 gives Transparent and
    * 2 throws.
    */
   public static Opacity fromValue(int value) {
      if (value >= 0 && value < VALUES.length) {
         return VALUES[value];
      } else {
         throw ProtocolException.invalidEnumValue("Opacity", value);
      }
   }
}
