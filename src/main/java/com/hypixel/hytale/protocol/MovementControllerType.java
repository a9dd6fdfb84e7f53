/*
 * Lists movement controller kinds whose wire values 0 to 7 equal their ordinals, so fromValue can
 * map an integer back by indexing VALUES.
 */
package com.hypixel.hytale.protocol;

import com.hypixel.hytale.protocol.io.ProtocolException;

public enum MovementControllerType {
   Default(0),
   Glider(1),
   Mount(2),
   Seat(3),
   Bed(4),
   Minecart(5),
   Boat(6),
   Passenger(7);

   public static final MovementControllerType[] VALUES = values();
   private final int value;

   private MovementControllerType(int value) {
      this.value = value;
   }

   public int getValue() {
      return this.value;
   }

   /**
    * Values outside 0 to VALUES.length - 1, such as -1 or 8, throw invalidEnumValue instead of an
    * index error.
    */
   public static MovementControllerType fromValue(int value) {
      if (value >= 0 && value < VALUES.length) {
         return VALUES[value];
      } else {
         throw ProtocolException.invalidEnumValue("MovementControllerType", value);
      }
   }
}
