/*
 * Holds one block's health value and the instant it was last damaged. The codec saves that instant
 * as epoch milliseconds under LastDamageGameTime, so a save and load keeps only millisecond
 * precision.
 */
package com.hypixel.hytale.server.core.modules.blockhealth;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.time.Instant;

import javax.annotation.Nonnull;

/**
 * The health of one damaged block, from 0 (broken) to 1 (whole), and the game time it was last damaged, from which
 * its regeneration starts.
 */
public class BlockHealth {
   /**
    * FULL is also the health that BlockHealthSection.getHealth reports for a block with no entry,
    * so a whole block needs no stored object.
    */
   public static final float FULL = 1.0F;
   @Nonnull
   public static final BuilderCodec<BlockHealth> CODEC = BuilderCodec.builder(BlockHealth.class, BlockHealth::new)
      .append(new KeyedCodec<>("Health", Codec.FLOAT), (o, v) -> o.health = v, o -> o.health)
      .add()
      .append(new KeyedCodec<>("LastDamageGameTime", Codec.LONG), (o, v) -> o.lastDamageTime = Instant.ofEpochMilli(v), o -> o.lastDamageTime.toEpochMilli())
      .add()
      .build();
   /**
    * A no-argument instance starts whole, with its last damage at the epoch, so it counts as long
    * undamaged until setLastDamageTime is called. The codec builds instances through this
    * constructor and then fills the fields.
    */
   private float health = FULL;
   @Nonnull
   private Instant lastDamageTime = Instant.EPOCH;

   public BlockHealth() {
   }

   public BlockHealth(float health, @Nonnull Instant lastDamageTime) {
      this.health = health;
      this.lastDamageTime = lastDamageTime;
   }

   public float getHealth() {
      return this.health;
   }

   public void setHealth(float health) {
      this.health = health;
   }

   @Nonnull
   public Instant getLastDamageTime() {
      return this.lastDamageTime;
   }

   public void setLastDamageTime(@Nonnull Instant lastDamageTime) {
      this.lastDamageTime = lastDamageTime;
   }

   @Nonnull
   public BlockHealth copy() {
      // The copy shares the Instant, which is immutable, so changes to either object never reach
      // the other.
      return new BlockHealth(this.health, this.lastDamageTime);
   }
}
