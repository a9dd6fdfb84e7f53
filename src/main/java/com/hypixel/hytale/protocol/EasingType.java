package com.hypixel.hytale.protocol;

import com.hypixel.hytale.protocol.io.ProtocolException;

/**
 * The curve a value follows between two keyframes. One byte on the wire.
 */
public enum EasingType {
   Linear(0),
   SineIn(1),
   SineOut(2),
   SineInOut(3);

   public static final EasingType[] VALUES = values();
   private final int value;

   private EasingType(int value) {
      this.value = value;
   }

   public int getValue() {
      return this.value;
   }

   public static EasingType fromValue(int value) {
      if (value >= 0 && value < VALUES.length) {
         return VALUES[value];
      } else {
         throw ProtocolException.invalidEnumValue("EasingType", value);
      }
   }
}
