/*
 * Maps each way of combining a modifier amount to the integer written on the wire, and maps that
 * integer back.
 */
package com.hypixel.hytale.protocol;

import com.hypixel.hytale.protocol.io.ProtocolException;

/**
 * How a Modifier's amount combines with the stat bound: added to it or multiplied with it. One byte on the wire.
 */
public enum CalculationType {
   Additive(0),
   Multiplicative(1);

   public static final CalculationType[] VALUES = values();
   private final int value;

   private CalculationType(int value) {
      this.value = value;
   }

   public int getValue() {
      return this.value;
   }

   /**
    * Indexes VALUES directly, so each constant's number must equal its position in the
    * declaration. For example, fromValue(1) gives Multiplicative, while fromValue(2) or
    * fromValue(-1) throws.
    */
   public static CalculationType fromValue(int value) {
      if (value >= 0 && value < VALUES.length) {
         return VALUES[value];
      } else {
         throw ProtocolException.invalidEnumValue("CalculationType", value);
      }
   }
}
