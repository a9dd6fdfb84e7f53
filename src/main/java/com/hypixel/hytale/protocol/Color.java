/*
 * Reads and writes a three-byte color record in a MemorySegment, and supports copying and value
 * comparison. toObject first checks bounds with requireBounds, then reads the channels in red,
 * green, blue order. When given a ReadCursor, toObject leaves its position just after the record
 * so the next record can be read from there. serialize writes the same order and returns the byte
 * count. There are no nullable or variable fields, so the variable block starts where the fixed
 * block ends.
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
 * An opaque RGB color, one byte per channel.
 */
public class Color {
   public static final int NULLABLE_BIT_FIELD_SIZE = 0;
   public static final int FIXED_BLOCK_SIZE = 3;
   public static final int VARIABLE_FIELD_COUNT = 0;
   public static final int VARIABLE_BLOCK_START = 3;
   public static final int MAX_SIZE = 3;
   public byte red;
   public byte green;
   public byte blue;

   public Color() {
   }

   public Color(byte red, byte green, byte blue) {
      this.red = red;
      this.green = green;
      this.blue = blue;
   }

   public Color(@Nonnull Color other) {
      this.red = other.red;
      this.green = other.green;
      this.blue = other.blue;
   }

   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("Color", offset, (int)mem.byteSize());
      } else {
         // Adding as a long keeps offset plus size from overflowing: an offset of
         // Integer.MAX_VALUE gives 2147483650 instead of a negative int. The Math.min below clamps
         // the reported figure back into int range.
         long needed = offset + 3L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("Color", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
         }
      }
   }

   @Nonnull
   public static Color toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static Color toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static Color toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      // With no variable fields, varBase is simply the end of the record, and that end is what the
      // cursor receives.
      int varBase = offset + 3;
      int off = varBase;
      Color result = new Color();
      result.red = mem.get(PacketIO.PROTO_BYTE, offset + 0);
      result.green = mem.get(PacketIO.PROTO_BYTE, offset + 1);
      result.blue = mem.get(PacketIO.PROTO_BYTE, offset + 2);
      if (cursor != null) {
         cursor.position = off;
      }

      return result;
   }

   /**
    * Does not call requireBounds, so the segment must have three bytes from offset; otherwise
    * MemorySegment throws on the write.
    */
   public int serialize(@Nonnull MemorySegment mem, int offset) {
      mem.set(PacketIO.PROTO_BYTE, offset + 0, this.red);
      mem.set(PacketIO.PROTO_BYTE, offset + 1, this.green);
      mem.set(PacketIO.PROTO_BYTE, offset + 2, this.blue);
      int varOffset = offset + 3;
      return varOffset - offset;
   }

   public int computeSize() {
      int size = 3;

      return size;
   }

   @Override
   public Color clone() {
      Color copy = new Color();
      copy.red = this.red;
      copy.green = this.green;
      copy.blue = this.blue;
      return copy;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof Color other)) {
         return false;
      } else {
         return this.red == other.red
            && this.green == other.green
            && this.blue == other.blue;
      }
   }

   @Override
   public int hashCode() {
      return Objects.hash(this.red, this.green, this.blue);
   }
}
