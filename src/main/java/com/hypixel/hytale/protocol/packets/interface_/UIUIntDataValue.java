/*
 * Holds one 32-bit UI data value and converts it to and from a fixed 4-byte wire form with no
 * variable part. toObject checks bounds, reads the int and moves an optional cursor to just past
 * it. serialize writes the same 4 bytes and returns 4, which is also what computeSize reports.
 */
package com.hypixel.hytale.protocol.packets.interface_;

import com.hypixel.hytale.protocol.io.PacketIO;
import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.ReadCursor;

import java.lang.foreign.MemorySegment;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * UI data value: An unsigned int, held in a signed Java int.
 */
public class UIUIntDataValue extends UIDataValue {
   public static final int NULLABLE_BIT_FIELD_SIZE = 0;
   public static final int FIXED_BLOCK_SIZE = 4;
   public static final int VARIABLE_FIELD_COUNT = 0;
   public static final int VARIABLE_BLOCK_START = 4;
   public static final int MAX_SIZE = 4;
   /**
    * Values above 2147483647 are stored with the sign bit set, so 4294967295 reads as -1; use
    * Integer.toUnsignedLong when the unsigned magnitude is needed.
    */
   public int value;

   public UIUIntDataValue() {
   }

   public UIUIntDataValue(int value) {
      this.value = value;
   }

   public UIUIntDataValue(@Nonnull UIUIntDataValue other) {
      this.value = other.value;
   }

   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("UIUIntDataValue", offset, (int)mem.byteSize());
      } else {
         // All 4 bytes must fit, and the sum is done in long so an offset near Integer.MAX_VALUE
         // cannot wrap to a small number.
         long needed = offset + 4L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("UIUIntDataValue", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
         }
      }
   }

   @Nonnull
   public static UIUIntDataValue toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static UIUIntDataValue toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static UIUIntDataValue toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      // Nothing variable follows, so the cursor ends right after the 4 fixed bytes.
      int varBase = offset + 4;
      int off = varBase;
      UIUIntDataValue result = new UIUIntDataValue();
      result.value = mem.get(PacketIO.PROTO_INT, offset + 0);
      if (cursor != null) {
         cursor.position = off;
      }

      return result;
   }

   @Override
   public int serialize(@Nonnull MemorySegment mem, int offset) {
      mem.set(PacketIO.PROTO_INT, offset + 0, this.value);
      int varOffset = offset + 4;
      return varOffset - offset;
   }

   @Override
   public int computeSize() {
      int size = 4;

      return size;
   }

   @Override
   public UIUIntDataValue clone() {
      UIUIntDataValue copy = new UIUIntDataValue();
      copy.value = this.value;
      return copy;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof UIUIntDataValue other)) {
         return false;
      } else {
         // Compares the raw bits, so the result is the same whether the value is read as signed or
         // unsigned.
         return this.value == other.value;
      }
   }

   @Override
   public int hashCode() {
      return Objects.hash(this.value);
   }
}
