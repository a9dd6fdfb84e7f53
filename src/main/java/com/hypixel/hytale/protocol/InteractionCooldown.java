/*
 * Encodes a cooldown as a fixed 15-byte record: two 4-byte floats at offsets 0 and 4, a 4-byte int
 * at 8, and three one-byte booleans at 12, 13 and 14. toObject checks that 15 bytes fit, then
 * reads each field and passes the two floats through requireFinite. serialize applies the same
 * float checks before writing and returns 15. There is no variable block, so computeSize is
 * constant and a supplied cursor simply ends at offset + 15.
 */
package com.hypixel.hytale.protocol;

import com.hypixel.hytale.protocol.io.PacketIO;
import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.ReadCursor;

import java.lang.foreign.MemorySegment;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The cooldown an interaction chain starts: its length in seconds, the recharge time and count
 * of charges, and how clicks and resets treat it.
 */
public class InteractionCooldown {
   public static final int NULLABLE_BIT_FIELD_SIZE = 0;
   public static final int FIXED_BLOCK_SIZE = 15;
   public static final int VARIABLE_FIELD_COUNT = 0;
   public static final int VARIABLE_BLOCK_START = 15;
   public static final int MAX_SIZE = 15;
   /**
    * Stored at offset 0; chargeTime follows at 4 and maxCharges at 8.
    */
   public float cooldown;
   public float chargeTime;
   public int maxCharges;
   /**
    * The three flags sit in consecutive bytes 12 to 14 in declaration order.
    */
   public boolean clickBypass;
   public boolean skipCooldownReset;
   public boolean interruptRecharge;

   public InteractionCooldown() {
   }

   public InteractionCooldown(float cooldown, float chargeTime, int maxCharges, boolean clickBypass, boolean skipCooldownReset, boolean interruptRecharge) {
      this.cooldown = cooldown;
      this.chargeTime = chargeTime;
      this.maxCharges = maxCharges;
      this.clickBypass = clickBypass;
      this.skipCooldownReset = skipCooldownReset;
      this.interruptRecharge = interruptRecharge;
   }

   public InteractionCooldown(@Nonnull InteractionCooldown other) {
      this.cooldown = other.cooldown;
      this.chargeTime = other.chargeTime;
      this.maxCharges = other.maxCharges;
      this.clickBypass = other.clickBypass;
      this.skipCooldownReset = other.skipCooldownReset;
      this.interruptRecharge = other.interruptRecharge;
   }

   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("InteractionCooldown", offset, (int)mem.byteSize());
      } else {
         // Computed in long so a large offset cannot wrap; the size reported in the error is
         // clamped to int range.
         long needed = offset + 15L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("InteractionCooldown", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
         }
      }
   }

   @Nonnull
   public static InteractionCooldown toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static InteractionCooldown toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static InteractionCooldown toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      int varBase = offset + 15;
      int off = varBase;
      InteractionCooldown result = new InteractionCooldown();
      // requireFinite hands back the float and takes the field name for its error; only the two
      // floats get this check, while maxCharges and the flags are taken as stored.
      result.cooldown = PacketIO.requireFinite(mem.get(PacketIO.PROTO_FLOAT, offset + 0), "Cooldown");
      result.chargeTime = PacketIO.requireFinite(mem.get(PacketIO.PROTO_FLOAT, offset + 4), "ChargeTime");
      result.maxCharges = mem.get(PacketIO.PROTO_INT, offset + 8);
      // Each boolean occupies a whole byte at its own offset.
      result.clickBypass = mem.get(PacketIO.PROTO_BOOL, offset + 12);
      result.skipCooldownReset = mem.get(PacketIO.PROTO_BOOL, offset + 13);
      result.interruptRecharge = mem.get(PacketIO.PROTO_BOOL, offset + 14);
      if (cursor != null) {
         cursor.position = off;
      }

      return result;
   }

   public int serialize(@Nonnull MemorySegment mem, int offset) {
      // Each float is checked right before it is written, so a failure on chargeTime leaves
      // cooldown already written into mem.
      PacketIO.requireFinite(this.cooldown, "Cooldown");
      mem.set(PacketIO.PROTO_FLOAT, offset + 0, this.cooldown);
      PacketIO.requireFinite(this.chargeTime, "ChargeTime");
      mem.set(PacketIO.PROTO_FLOAT, offset + 4, this.chargeTime);
      mem.set(PacketIO.PROTO_INT, offset + 8, this.maxCharges);
      mem.set(PacketIO.PROTO_BOOL, offset + 12, this.clickBypass);
      mem.set(PacketIO.PROTO_BOOL, offset + 13, this.skipCooldownReset);
      mem.set(PacketIO.PROTO_BOOL, offset + 14, this.interruptRecharge);
      // No bounds check is made here, so mem must hold 15 bytes from offset; the return value is
      // always 15.
      int varOffset = offset + 15;
      return varOffset - offset;
   }

   public int computeSize() {
      // Constant because no field has a variable length; it matches what serialize returns.
      int size = 15;

      return size;
   }

   @Override
   public InteractionCooldown clone() {
      // Every field is a primitive, so this field-by-field copy is fully independent, the same as
      // the copy constructor.
      InteractionCooldown copy = new InteractionCooldown();
      copy.cooldown = this.cooldown;
      copy.chargeTime = this.chargeTime;
      copy.maxCharges = this.maxCharges;
      copy.clickBypass = this.clickBypass;
      copy.skipCooldownReset = this.skipCooldownReset;
      copy.interruptRecharge = this.interruptRecharge;
      return copy;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof InteractionCooldown other)) {
         return false;
      } else {
         // Floats compare with ==, so every field must match exactly.
         return this.cooldown == other.cooldown
            && this.chargeTime == other.chargeTime
            && this.maxCharges == other.maxCharges
            && this.clickBypass == other.clickBypass
            && this.skipCooldownReset == other.skipCooldownReset
            && this.interruptRecharge == other.interruptRecharge;
      }
   }

   @Override
   public int hashCode() {
      // Hashes the same six fields that equals compares.
      return Objects.hash(this.cooldown, this.chargeTime, this.maxCharges, this.clickBypass, this.skipCooldownReset, this.interruptRecharge);
   }
}
