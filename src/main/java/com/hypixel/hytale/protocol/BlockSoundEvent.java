package com.hypixel.hytale.protocol;

import com.hypixel.hytale.protocol.io.ProtocolException;

/**
 * An event of a block's sound set, played from the block or fluid that was touched. One byte on the wire.
 */
public enum BlockSoundEvent {
   Walk(0),
   Land(1),
   MoveIn(2),
   MoveOut(3),
   Hit(4),
   Break(5),
   Build(6),
   Harvest(7);

   public static final BlockSoundEvent[] VALUES = values();
   private final int value;

   private BlockSoundEvent(int value) {
      this.value = value;
   }

   public int getValue() {
      return this.value;
   }

   public static BlockSoundEvent fromValue(int value) {
      if (value >= 0 && value < VALUES.length) {
         return VALUES[value];
      } else {
         throw ProtocolException.invalidEnumValue("BlockSoundEvent", value);
      }
   }
}
