/*
 * Lists the element events a binding can listen for and maps each to its one-byte wire value;
 * fromValue throws a ProtocolException for any byte other than 0 or 1.
 */
package com.hypixel.hytale.protocol.packets.interface_;

import com.hypixel.hytale.protocol.io.ProtocolException;

/**
 * The UI element event a custom page binds to. One byte on the wire.
 */
public enum CustomUIEventBindingType {
   Activating(0),
   ValueChanged(1);

   public static final CustomUIEventBindingType[] VALUES = values();
   private final int value;

   private CustomUIEventBindingType(int value) {
      this.value = value;
   }

   public int getValue() {
      return this.value;
   }

   /**
    * This is an index lookup, valid only while the declared values match the declaration order.
    */
   public static CustomUIEventBindingType fromValue(int value) {
      if (value >= 0 && value < VALUES.length) {
         return VALUES[value];
      } else {
         throw ProtocolException.invalidEnumValue("CustomUIEventBindingType", value);
      }
   }
}
