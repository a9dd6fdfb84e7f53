/*
 * Enumerates how a custom page may be closed, written as a single byte; fromValue turns a received
 * byte back into a constant and rejects anything outside the table.
 */
package com.hypixel.hytale.protocol.packets.interface_;

import com.hypixel.hytale.protocol.io.ProtocolException;

/**
 * How a custom page may be closed by the player. One byte on the wire.
 */
public enum CustomPageLifetime {
   CantClose(0),
   CanDismiss(1),
   CanDismissOrCloseThroughInteraction(2);

   public static final CustomPageLifetime[] VALUES = values();
   private final int value;

   private CustomPageLifetime(int value) {
      this.value = value;
   }

   public int getValue() {
      return this.value;
   }

   /**
    * Indexes VALUES by the wire value, so it holds only while the declared values stay 0, 1, 2 in
    * declaration order.
    */
   public static CustomPageLifetime fromValue(int value) {
      if (value >= 0 && value < VALUES.length) {
         return VALUES[value];
      } else {
         throw ProtocolException.invalidEnumValue("CustomPageLifetime", value);
      }
   }
}
