/*
 * Maps each waiting side to its single wire byte and back, by position in VALUES.
 */
package com.hypixel.hytale.protocol;

import com.hypixel.hytale.protocol.io.ProtocolException;

/**
 * Which side an interaction waits for before it runs: none, the client or the server. One byte on the wire.
 */
public enum WaitForDataFrom {
   None(0),
   Client(1),
   Server(2);

   public static final WaitForDataFrom[] VALUES = values();
   private final int value;

   private WaitForDataFrom(int value) {
      this.value = value;
   }

   public int getValue() {
      return this.value;
   }

   /**
    * Correct only while the values run 0, 1, 2 in declaration order; reordering the constants
    * would change what each byte decodes to.
    */
   public static WaitForDataFrom fromValue(int value) {
      if (value >= 0 && value < VALUES.length) {
         return VALUES[value];
      } else {
         throw ProtocolException.invalidEnumValue("WaitForDataFrom", value);
      }
   }
}
