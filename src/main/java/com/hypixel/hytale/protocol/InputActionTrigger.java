/*
 * Trigger phases that key InputActionConfig's interactions map, each sent as one byte.
 */
package com.hypixel.hytale.protocol;

import com.hypixel.hytale.protocol.io.ProtocolException;

public enum InputActionTrigger {
   Started(0),
   Completed(1),
   Canceled(2);

   public static final InputActionTrigger[] VALUES = values();
   private final int value;

   private InputActionTrigger(int value) {
      this.value = value;
   }

   public int getValue() {
      return this.value;
   }

   /**
    * A direct array lookup that relies on each value equalling its ordinal; anything outside 0–2,
    * including negative bytes, throws.
    */
   public static InputActionTrigger fromValue(int value) {
      if (value >= 0 && value < VALUES.length) {
         return VALUES[value];
      } else {
         throw ProtocolException.invalidEnumValue("InputActionTrigger", value);
      }
   }
}
