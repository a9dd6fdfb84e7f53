/*
 * Holds one string UI data value and converts it to and from its wire form, which is just a
 * length-prefixed string with no fixed block, null bits or offset slots. toObject reads it from a
 * MemorySegment and can report where it ended through a ReadCursor. serialize writes the same form
 * and returns the byte count, and computeSize predicts that count so a buffer can be sized before
 * serialize is called.
 */
package com.hypixel.hytale.protocol.packets.interface_;

import com.hypixel.hytale.protocol.io.PacketIO;
import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.ReadCursor;
import com.hypixel.hytale.protocol.io.VarInt;

import java.lang.foreign.MemorySegment;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * UI data value: a string.
 */
public class UIStringDataValue extends UIDataValue {
   public static final int NULLABLE_BIT_FIELD_SIZE = 0;
   public static final int FIXED_BLOCK_SIZE = 0;
   public static final int VARIABLE_FIELD_COUNT = 1;
   public static final int VARIABLE_BLOCK_START = 0;
   public static final int MAX_SIZE = 16384005;
   @Nonnull
   public String value = "";

   public UIStringDataValue() {
   }

   public UIStringDataValue(@Nonnull String value) {
      this.value = value;
   }

   public UIStringDataValue(@Nonnull UIStringDataValue other) {
      this.value = other.value;
   }

   /**
    * With no fixed bytes to reserve, this only rejects a negative offset or one past the end of
    * the segment; the string's own length is checked when it is read.
    */
   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("UIStringDataValue", offset, (int)mem.byteSize());
      } else {
         long needed = offset + 0L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("UIStringDataValue", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
         }
      }
   }

   @Nonnull
   public static UIStringDataValue toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static UIStringDataValue toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static UIStringDataValue toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      int varBase = offset + 0;
      int off = varBase;
      String valueValue;
      // The packed result holds the prefix's decoded value in its low 32 bits and the prefix's
      // byte count in its high 32 bits, so a 5-byte string behind a 1-byte prefix advances off by
      // 6.
      long valuePacked = VarInt.getWithLength(mem, off);
      // The 4096000 limit is the same one serialize passes to writeVarString, so anything this
      // class writes can be read back.
      valueValue = PacketIO.readVarString("Value", mem, off, 0, 4096000, valuePacked);
      off += (int)valuePacked + (int)(valuePacked >>> 32);

      UIStringDataValue result = new UIStringDataValue();
      result.value = valueValue;
      // Callers decoding several values in a row pass a cursor to learn where the next one starts.
      if (cursor != null) {
         cursor.position = off;
      }

      return result;
   }

   @Override
   public int serialize(@Nonnull MemorySegment mem, int offset) {
      int varOffset = offset + 0;
      varOffset += PacketIO.writeVarString(mem, varOffset, this.value, 4096000);

      return varOffset - offset;
   }

   @Override
   public int computeSize() {
      // Must total exactly what serialize writes, because callers size buffers from it.
      int size = 0;
      size += PacketIO.stringSize(this.value);

      return size;
   }

   @Override
   public UIStringDataValue clone() {
      UIStringDataValue copy = new UIStringDataValue();
      copy.value = this.value;
      return copy;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof UIStringDataValue other)) {
         return false;
      } else {
         return Objects.equals(this.value, other.value);
      }
   }

   @Override
   public int hashCode() {
      return Objects.hash(this.value);
   }
}
