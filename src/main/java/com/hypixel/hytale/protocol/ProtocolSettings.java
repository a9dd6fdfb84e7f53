/*
 * Holds protocol identification and count constants in a class that cannot be instantiated;
 * validateCrc reports whether a client CRC equals PROTOCOL_CRC.
 */
package com.hypixel.hytale.protocol;

public final class ProtocolSettings {
   public static final int PROTOCOL_CRC = 2063586476;
   public static final int PROTOCOL_VERSION = 3;
   public static final int PROTOCOL_BUILD_NUMBER = 299;
   public static final int PACKET_COUNT = 395;
   public static final int STRUCT_COUNT = 466;
   public static final int ENUM_COUNT = 186;
   public static final int MAX_PACKET_SIZE = 1677721600;

   private ProtocolSettings() {
   }

   public static boolean validateCrc(int clientCrc) {
      return 2063586476 == clientCrc;
   }
}
