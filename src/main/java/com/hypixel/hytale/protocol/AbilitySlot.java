/*
 * Wire codes for ability slots; getValue encodes them and fromValue decodes them.
 */
package com.hypixel.hytale.protocol;

import com.hypixel.hytale.protocol.io.ProtocolException;

/**
 * The bench slot an item ability sits in. One byte on the wire.
 */
public enum AbilitySlot {
   Core(0),
   Support(1);

   public static final AbilitySlot[] VALUES = values();
   private final int value;

   private AbilitySlot(int value) {
      this.value = value;
   }

   public int getValue() {
      return this.value;
   }

   public static AbilitySlot fromValue(int value) {
      // Codes outside 0..1 raise a ProtocolException rather than returning null, and the lookup
      // relies on declaration order matching the values.
      if (value >= 0 && value < VALUES.length) {
         return VALUES[value];
      } else {
         throw ProtocolException.invalidEnumValue("AbilitySlot", value);
      }
   }
}
