/*
 * Names the three kinds of custom page command and maps each to the byte value serialized for it;
 * fromValue rejects a byte beyond the table with a ProtocolException.
 */
package com.hypixel.hytale.protocol.packets.interface_;

import com.hypixel.hytale.protocol.io.ProtocolException;

/**
 * What a custom page command does: append a UI document, clear an element's children or set an
 * element property. One byte on the wire.
 */
public enum CustomUICommandType {
   Append(0),
   Clear(1),
   Set(2);

   public static final CustomUICommandType[] VALUES = values();
   private final int value;

   private CustomUICommandType(int value) {
      this.value = value;
   }

   public int getValue() {
      return this.value;
   }

   /**
    * Works by array index, so each constant's value must equal its position in the declaration.
    */
   public static CustomUICommandType fromValue(int value) {
      if (value >= 0 && value < VALUES.length) {
         return VALUES[value];
      } else {
         throw ProtocolException.invalidEnumValue("CustomUICommandType", value);
      }
   }
}
