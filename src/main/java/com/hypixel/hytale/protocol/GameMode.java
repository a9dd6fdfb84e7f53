/*
 * Lists the game modes, each with a fixed integer code, and converts between a mode and its code.
 */
package com.hypixel.hytale.protocol;

import com.hypixel.hytale.protocol.io.ProtocolException;

/**
 * A player's game mode. One byte on the wire.
 */
public enum GameMode {
   Adventure(0),
   Creative(1);

   public static final GameMode[] VALUES = values();
   private final int value;

   private GameMode(int value) {
      this.value = value;
   }

   public int getValue() {
      return this.value;
   }

   /**
    * Indexes VALUES directly, so each code must equal its declaration position: fromValue(1) gives
    * Creative, while 2 or -1 throws.
    */
   public static GameMode fromValue(int value) {
      if (value >= 0 && value < VALUES.length) {
         return VALUES[value];
      } else {
         throw ProtocolException.invalidEnumValue("GameMode", value);
      }
   }
}
