/*
 * Maps interaction progress to the wire values 0 to 2 and back. fromValue indexes VALUES by
 * position, so each constant's value must equal its declaration position, and any number outside
 * that range throws a ProtocolException.
 */
package com.hypixel.hytale.protocol;

import com.hypixel.hytale.protocol.io.ProtocolException;

/**
 * How far an interaction has got: still running, finished or failed. One byte on the wire.
 */
public enum InteractionState {
   NotFinished(0),
   Finished(1),
   Failed(2);

   public static final InteractionState[] VALUES = values();
   private final int value;

   private InteractionState(int value) {
      this.value = value;
   }

   public int getValue() {
      return this.value;
   }

   public static InteractionState fromValue(int value) {
      if (value >= 0 && value < VALUES.length) {
         return VALUES[value];
      } else {
         throw ProtocolException.invalidEnumValue("InteractionState", value);
      }
   }
}
