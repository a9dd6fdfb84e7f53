/*
 * Maps each kind of update to the single byte value sent on the wire and back.
 */
package com.hypixel.hytale.protocol;

import com.hypixel.hytale.protocol.io.ProtocolException;

/**
 * How an asset update packet changes the client's table: replace it, add or update entries, or remove them. One byte on the wire.
 */
public enum UpdateType {
   Init(0),
   AddOrUpdate(1),
   Remove(2);

   public static final UpdateType[] VALUES = values();
   private final int value;

   private UpdateType(int value) {
      this.value = value;
   }

   public int getValue() {
      return this.value;
   }

   /**
    * Indexes VALUES directly, so each constant's value must equal its position; fromValue(3) or
    * any negative value throws.
    */
   public static UpdateType fromValue(int value) {
      if (value >= 0 && value < VALUES.length) {
         return VALUES[value];
      } else {
         throw ProtocolException.invalidEnumValue("UpdateType", value);
      }
   }
}
