/*
 * Maps each HUD widget placement to the byte value written for it; fromValue reverses the mapping
 * for 0 through 6 and throws a ProtocolException for anything else.
 */
package com.hypixel.hytale.protocol.packets.interface_;

import com.hypixel.hytale.protocol.io.ProtocolException;

/**
 * Where on the screen a server-side HUD widget sits; Underlay and Overlay span the screen below and above the rest. One byte on the wire.
 */
public enum HudWidgetSlot {
   TopLeft(0),
   TopRight(1),
   MiddleCenter(2),
   BottomLeft(3),
   BottomRight(4),
   Underlay(5),
   Overlay(6);

   public static final HudWidgetSlot[] VALUES = values();
   private final int value;

   private HudWidgetSlot(int value) {
      this.value = value;
   }

   public int getValue() {
      return this.value;
   }

   /**
    * Relies on each value equalling its declaration position, so a new slot must go at the end
    * with the next number.
    */
   public static HudWidgetSlot fromValue(int value) {
      if (value >= 0 && value < VALUES.length) {
         return VALUES[value];
      } else {
         throw ProtocolException.invalidEnumValue("HudWidgetSlot", value);
      }
   }
}
