/*
 * Maps chat display kinds to and from their one-byte wire value. fromValue indexes the cached
 * VALUES array and rejects anything outside it, so only 0 is accepted.
 */
package com.hypixel.hytale.protocol.packets.interface_;

import com.hypixel.hytale.protocol.io.ProtocolException;

/**
 * Where the client shows a server message. One byte on the wire.
 */
public enum ChatType {
   Chat(0);

   public static final ChatType[] VALUES = values();
   private final int value;

   private ChatType(int value) {
      this.value = value;
   }

   public int getValue() {
      return this.value;
   }

   public static ChatType fromValue(int value) {
      // Indexing by value relies on each constant's value matching its declaration position.
      if (value >= 0 && value < VALUES.length) {
         return VALUES[value];
      } else {
         throw ProtocolException.invalidEnumValue("ChatType", value);
      }
   }
}
