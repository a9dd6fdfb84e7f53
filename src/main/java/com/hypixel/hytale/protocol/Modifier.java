/*
 * Holds one change to a stat bound and converts it to and from a fixed six-byte record in a memory
 * segment. toObject checks the bounds, decodes each enum byte through its fromValue and rejects an
 * amount that is not finite. serialize writes the same layout, and computeSize always reports six
 * bytes because there is no variable part.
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
 * A change to one bound of an entity stat. Fixed 6 bytes: target at 0, calculation type at 1,
 * amount at 2.
 */
public class Modifier {
   public static final int NULLABLE_BIT_FIELD_SIZE = 0;
   public static final int FIXED_BLOCK_SIZE = 6;
   public static final int VARIABLE_FIELD_COUNT = 0;
   public static final int VARIABLE_BLOCK_START = 6;
   public static final int MAX_SIZE = 6;
   @Nonnull
   public ModifierTarget target = ModifierTarget.Min;
   @Nonnull
   public CalculationType calculationType = CalculationType.Additive;
   public float amount;

   public Modifier() {
   }

   public Modifier(@Nonnull ModifierTarget target, @Nonnull CalculationType calculationType, float amount) {
      this.target = target;
      this.calculationType = calculationType;
      this.amount = amount;
   }

   public Modifier(@Nonnull Modifier other) {
      this.target = other.target;
      this.calculationType = other.calculationType;
      this.amount = other.amount;
   }

   /**
    * Fails on a negative offset or when fewer than six bytes remain. The sum is taken as a long so
    * an offset near Integer.MAX_VALUE cannot wrap, and the reported need is clamped back into int
    * range.
    */
   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("Modifier", offset, (int)mem.byteSize());
      } else {
         long needed = offset + 6L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("Modifier", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
         }
      }
   }

   @Nonnull
   public static Modifier toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static Modifier toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static Modifier toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      int varBase = offset + 6;
      int off = varBase;
      Modifier result = new Modifier();
      // Wire bytes map to enum constants by index, so byte 1 gives ModifierTarget.Max.
      result.target = ModifierTarget.fromValue(mem.get(PacketIO.PROTO_BYTE, offset + 0));
      result.calculationType = CalculationType.fromValue(mem.get(PacketIO.PROTO_BYTE, offset + 1));
      result.amount = PacketIO.requireFinite(mem.get(PacketIO.PROTO_FLOAT, offset + 2), "Amount");
      if (cursor != null) {
         cursor.position = off;
      }

      return result;
   }

   /**
    * Always returns six. The two enum bytes are written before the amount is checked, so an amount
    * that is not finite throws after bytes 0 and 1 are already set.
    */
   public int serialize(@Nonnull MemorySegment mem, int offset) {
      mem.set(PacketIO.PROTO_BYTE, offset + 0, (byte)this.target.getValue());
      mem.set(PacketIO.PROTO_BYTE, offset + 1, (byte)this.calculationType.getValue());
      PacketIO.requireFinite(this.amount, "Amount");
      mem.set(PacketIO.PROTO_FLOAT, offset + 2, this.amount);
      int varOffset = offset + 6;
      return varOffset - offset;
   }

   public int computeSize() {
      int size = 6;

      return size;
   }

   @Override
   public Modifier clone() {
      Modifier copy = new Modifier();
      copy.target = this.target;
      copy.calculationType = this.calculationType;
      copy.amount = this.amount;
      return copy;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof Modifier other)) {
         return false;
      } else {
         return Objects.equals(this.target, other.target)
            && Objects.equals(this.calculationType, other.calculationType)
            && this.amount == other.amount;
      }
   }

   @Override
   public int hashCode() {
      return Objects.hash(this.target, this.calculationType, this.amount);
   }
}
