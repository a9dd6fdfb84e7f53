/*
 * Maps each icon size to the one-byte number sent on the wire and back, and rejects any number
 * outside the known sizes with a protocol error.
 */
package com.hypixel.hytale.protocol.packets.worldmap;

import com.hypixel.hytale.protocol.io.ProtocolException;

/**
 * The size a map marker's icon is drawn at. One byte on the wire.
 */
public enum MapMarkerIconSize {
   Default(0),
   Small(1),
   Large(2);

   public static final MapMarkerIconSize[] VALUES = values();
   private final int value;

   private MapMarkerIconSize(int value) {
      this.value = value;
   }

   public int getValue() {
      return this.value;
   }

   public static MapMarkerIconSize fromValue(int value) {
      // Each constant's number equals its position in VALUES, so 2 indexes Large directly, while
      // -1 or 3 fails the range check and throws.
      if (value >= 0 && value < VALUES.length) {
         return VALUES[value];
      } else {
         throw ProtocolException.invalidEnumValue("MapMarkerIconSize", value);
      }
   }
}
