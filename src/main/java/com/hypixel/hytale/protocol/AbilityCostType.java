/*
 * Wire codes for ability costs, decoded by fromValue and encoded by getValue.
 */
package com.hypixel.hytale.protocol;

import com.hypixel.hytale.protocol.io.ProtocolException;

/**
 * What casting an ability spends. One byte on the wire.
 */
public enum AbilityCostType {
   None(0),
   Mana(1);

   public static final AbilityCostType[] VALUES = values();
   private final int value;

   private AbilityCostType(int value) {
      this.value = value;
   }

   public int getValue() {
      return this.value;
   }

   public static AbilityCostType fromValue(int value) {
      // Indexes VALUES directly, which works only while each value equals its declaration
      // position; 1 gives Mana, while 2 or -1 throws.
      if (value >= 0 && value < VALUES.length) {
         return VALUES[value];
      } else {
         throw ProtocolException.invalidEnumValue("AbilityCostType", value);
      }
   }
}
