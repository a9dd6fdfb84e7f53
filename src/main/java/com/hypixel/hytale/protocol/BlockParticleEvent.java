package com.hypixel.hytale.protocol;

import com.hypixel.hytale.protocol.io.ProtocolException;

/**
 * An event of a block's particle set, played from the block or fluid that was touched. One byte on the wire.
 */
public enum BlockParticleEvent {
   Walk(0),
   Run(1),
   Sprint(2),
   SoftLand(3),
   HardLand(4),
   MoveOut(5),
   Hit(6),
   Break(7),
   Build(8),
   Physics(9);

   public static final BlockParticleEvent[] VALUES = values();
   private final int value;

   private BlockParticleEvent(int value) {
      this.value = value;
   }

   public int getValue() {
      return this.value;
   }

   public static BlockParticleEvent fromValue(int value) {
      if (value >= 0 && value < VALUES.length) {
         return VALUES[value];
      } else {
         throw ProtocolException.invalidEnumValue("BlockParticleEvent", value);
      }
   }
}
