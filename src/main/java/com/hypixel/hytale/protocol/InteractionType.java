/*
 * Maps interaction triggers to the wire values 0 to 6 and back. fromValue looks the value up in
 * VALUES by position, so a new constant must be appended with the next value in sequence. Anything
 * outside 0 to 6 throws a ProtocolException.
 */
package com.hypixel.hytale.protocol;

import com.hypixel.hytale.protocol.io.ProtocolException;

/**
 * The input or event that starts an item's interaction chain. One byte on the wire.
 */
public enum InteractionType {
   Primary(0),
   Secondary(1),
   Ability1(2),
   Ability2(3),
   Ability3(4),
   Use(5),
   ProjectileHit(6);

   public static final InteractionType[] VALUES = values();
   private final int value;

   private InteractionType(int value) {
      this.value = value;
   }

   public int getValue() {
      return this.value;
   }

   public static InteractionType fromValue(int value) {
      if (value >= 0 && value < VALUES.length) {
         return VALUES[value];
      } else {
         throw ProtocolException.invalidEnumValue("InteractionType", value);
      }
   }
}
