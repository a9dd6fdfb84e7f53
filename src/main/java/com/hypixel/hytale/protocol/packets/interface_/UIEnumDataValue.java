/*
 * Holds an enum ordinal as a UI data value in 8 fixed bytes, read and written as a long at the
 * body's start. No range check is made here, so any long, negative ones included, round-trips
 * unchanged. The cursor ends 8 bytes on.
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
 * UI data value: The ordinal of a view model enum constant.
 */
public class UIEnumDataValue extends UIDataValue {
   public static final int NULLABLE_BIT_FIELD_SIZE = 0;
   public static final int FIXED_BLOCK_SIZE = 8;
   public static final int VARIABLE_FIELD_COUNT = 0;
   public static final int VARIABLE_BLOCK_START = 8;
   public static final int MAX_SIZE = 8;
   public long value;

   public UIEnumDataValue() {
   }

   public UIEnumDataValue(long value) {
      this.value = value;
   }

   public UIEnumDataValue(@Nonnull UIEnumDataValue other) {
      this.value = other.value;
   }

   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("UIEnumDataValue", offset, (int)mem.byteSize());
      } else {
         // 8 bytes must fit past offset; the sum is computed as a long so it cannot wrap.
         long needed = offset + 8L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("UIEnumDataValue", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
         }
      }
   }

   @Nonnull
   public static UIEnumDataValue toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static UIEnumDataValue toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static UIEnumDataValue toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      int varBase = offset + 8;
      int off = varBase;
      UIEnumDataValue result = new UIEnumDataValue();
      // Taken as-is, with no check against any set of enum constants.
      result.value = mem.get(PacketIO.PROTO_LONG, offset + 0);
      if (cursor != null) {
         // Ends at offset + 8.
         cursor.position = off;
      }

      return result;
   }

   @Override
   public int serialize(@Nonnull MemorySegment mem, int offset) {
      mem.set(PacketIO.PROTO_LONG, offset + 0, this.value);
      int varOffset = offset + 8;
      // Always 8, matching computeSize.
      return varOffset - offset;
   }

   @Override
   public int computeSize() {
      int size = 8;

      return size;
   }

   @Override
   public UIEnumDataValue clone() {
      UIEnumDataValue copy = new UIEnumDataValue();
      // Copying the primitive field gives an independent copy.
      copy.value = this.value;
      return copy;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof UIEnumDataValue other)) {
         return false;
      } else {
         return this.value == other.value;
      }
   }

   @Override
   public int hashCode() {
      return Objects.hash(this.value);
   }
}
