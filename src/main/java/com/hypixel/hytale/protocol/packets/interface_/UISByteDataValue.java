/*
 * Wraps one signed byte as a UI data value, encoded as a single fixed byte with no variable part.
 * toObject checks that the byte exists, reads it and moves an optional ReadCursor one byte on.
 * serialize writes it and returns 1, the size computeSize reports. All 256 byte values round-trip
 * unchanged.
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
 * UI data value: A signed byte.
 */
public class UISByteDataValue extends UIDataValue {
   public static final int NULLABLE_BIT_FIELD_SIZE = 0;
   public static final int FIXED_BLOCK_SIZE = 1;
   public static final int VARIABLE_FIELD_COUNT = 0;
   public static final int VARIABLE_BLOCK_START = 1;
   public static final int MAX_SIZE = 1;
   public byte value;

   public UISByteDataValue() {
   }

   public UISByteDataValue(byte value) {
      this.value = value;
   }

   public UISByteDataValue(@Nonnull UISByteDataValue other) {
      this.value = other.value;
   }

   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         // Refused first because a negative offset could pass the size test: offset -1 gives
         // needed 0.
         throw ProtocolException.invalidOffset("UISByteDataValue", offset, (int)mem.byteSize());
      } else {
         // Offset 4 in a 4-byte segment gives needed 5, which exceeds the size and throws
         // bufferTooSmall.
         long needed = offset + 1L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("UISByteDataValue", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
         }
      }
   }

   @Nonnull
   public static UISByteDataValue toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static UISByteDataValue toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static UISByteDataValue toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      int varBase = offset + 1;
      int off = varBase;
      UISByteDataValue result = new UISByteDataValue();
      result.value = mem.get(PacketIO.PROTO_BYTE, offset + 0);
      if (cursor != null) {
         // Moved to offset + 1 so a caller reading a sequence picks up at the next byte.
         cursor.position = off;
      }

      return result;
   }

   @Override
   public int serialize(@Nonnull MemorySegment mem, int offset) {
      // Writes without a bounds check, so mem must hold a byte at offset.
      mem.set(PacketIO.PROTO_BYTE, offset + 0, this.value);
      int varOffset = offset + 1;
      return varOffset - offset;
   }

   @Override
   public int computeSize() {
      int size = 1;

      return size;
   }

   @Override
   public UISByteDataValue clone() {
      UISByteDataValue copy = new UISByteDataValue();
      copy.value = this.value;
      return copy;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof UISByteDataValue other)) {
         return false;
      } else {
         return this.value == other.value;
      }
   }

   @Override
   public int hashCode() {
      // Hashes the boxed byte, so equal values give equal hashes as equals requires.
      return Objects.hash(this.value);
   }
}
