/*
 * Holds a double as a UI data value, stored as 8 fixed bytes with no variable part. Both
 * directions pass the number through PacketIO.requireFinite: on read straight after the load, and
 * on write before the store. This turns away NaN and infinities on either side of the wire. The
 * cursor ends 8 bytes after the body's start.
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
 * UI data value: A finite double.
 */
public class UIDoubleDataValue extends UIDataValue {
   public static final int NULLABLE_BIT_FIELD_SIZE = 0;
   public static final int FIXED_BLOCK_SIZE = 8;
   public static final int VARIABLE_FIELD_COUNT = 0;
   public static final int VARIABLE_BLOCK_START = 8;
   public static final int MAX_SIZE = 8;
   public double value;

   public UIDoubleDataValue() {
   }

   public UIDoubleDataValue(double value) {
      this.value = value;
   }

   public UIDoubleDataValue(@Nonnull UIDoubleDataValue other) {
      this.value = other.value;
   }

   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("UIDoubleDataValue", offset, (int)mem.byteSize());
      } else {
         // All 8 bytes must fit: offset 4 in a 10-byte segment fails, since 12 > 10.
         long needed = offset + 8L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("UIDoubleDataValue", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
         }
      }
   }

   @Nonnull
   public static UIDoubleDataValue toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static UIDoubleDataValue toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static UIDoubleDataValue toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      int varBase = offset + 8;
      int off = varBase;
      UIDoubleDataValue result = new UIDoubleDataValue();
      // Checked as it is read, so a non-finite value never reaches a UIDoubleDataValue built here.
      result.value = PacketIO.requireFinite(mem.get(PacketIO.PROTO_DOUBLE, offset + 0), "Value");
      if (cursor != null) {
         cursor.position = off;
      }

      return result;
   }

   @Override
   public int serialize(@Nonnull MemorySegment mem, int offset) {
      // Checked before the store, so a rejected value leaves the buffer as it was.
      PacketIO.requireFinite(this.value, "Value");
      mem.set(PacketIO.PROTO_DOUBLE, offset + 0, this.value);
      int varOffset = offset + 8;
      return varOffset - offset;
   }

   @Override
   public int computeSize() {
      int size = 8;

      return size;
   }

   @Override
   public UIDoubleDataValue clone() {
      UIDoubleDataValue copy = new UIDoubleDataValue();
      // Copying the primitive field gives an independent copy.
      copy.value = this.value;
      return copy;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof UIDoubleDataValue other)) {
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
