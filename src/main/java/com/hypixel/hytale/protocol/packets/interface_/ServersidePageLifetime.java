/*
 * Maps the one-byte page lifetime to enum constants. fromValue indexes VALUES by the number read,
 * so each constant's value must equal its position in declaration order; any number outside 0 to 2
 * throws.
 */
package com.hypixel.hytale.protocol.packets.interface_;

import com.hypixel.hytale.protocol.io.ProtocolException;

/**
 * How a server-side page may be closed by the player. One byte on the wire.
 */
public enum ServersidePageLifetime {
   CantClose(0),
   CanDismiss(1),
   CanDismissOrCloseThroughInteraction(2);

   public static final ServersidePageLifetime[] VALUES = values();
   private final int value;

   private ServersidePageLifetime(int value) {
      this.value = value;
   }

   public int getValue() {
      return this.value;
   }

   public static ServersidePageLifetime fromValue(int value) {
      if (value >= 0 && value < VALUES.length) {
         return VALUES[value];
      } else {
         throw ProtocolException.invalidEnumValue("ServersidePageLifetime", value);
      }
   }
}
