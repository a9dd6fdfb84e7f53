/*
 * Maps the stat bound that a Modifier changes to its one-byte wire value and back.
 */
package com.hypixel.hytale.protocol;

import com.hypixel.hytale.protocol.io.ProtocolException;

/**
 * The bound of an entity stat that a Modifier changes. One byte on the wire.
 */
public enum ModifierTarget {
   Min(0),
   Max(1);

   public static final ModifierTarget[] VALUES = values();
   private final int value;

   private ModifierTarget(int value) {
      this.value = value;
   }

   public int getValue() {
      return this.value;
   }

   /**
    * Indexes VALUES by the wire value, which works only while each constant's value equals its
    * ordinal. Any value other than 0 or 1 throws.
    */
   public static ModifierTarget fromValue(int value) {
      if (value >= 0 && value < VALUES.length) {
         return VALUES[value];
      } else {
         throw ProtocolException.invalidEnumValue("ModifierTarget", value);
      }
   }
}
