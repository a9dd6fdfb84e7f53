/*
 * Reads and writes a four-byte color-with-alpha record in a MemorySegment, and supports copying
 * and value comparison. Both toObject and serialize use the byte order alpha, red, green, blue, so
 * the two must be changed together. toObject runs requireBounds first, then reads the channels
 * and, when a ReadCursor is passed, moves it to the byte after the record. The shorter toObject
 * overloads start at offset 0 or pass no cursor.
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
 * An RGBA color, one byte per channel with alpha first.
 */
public class ColorAlpha {
   public static final int NULLABLE_BIT_FIELD_SIZE = 0;
   public static final int FIXED_BLOCK_SIZE = 4;
   public static final int VARIABLE_FIELD_COUNT = 0;
   public static final int VARIABLE_BLOCK_START = 4;
   public static final int MAX_SIZE = 4;
   public byte alpha;
   public byte red;
   public byte green;
   public byte blue;

   public ColorAlpha() {
   }

   public ColorAlpha(byte alpha, byte red, byte green, byte blue) {
      this.alpha = alpha;
      this.red = red;
      this.green = green;
      this.blue = blue;
   }

   public ColorAlpha(@Nonnull ColorAlpha other) {
      this.alpha = other.alpha;
      this.red = other.red;
      this.green = other.green;
      this.blue = other.blue;
   }

   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("ColorAlpha", offset, (int)mem.byteSize());
      } else {
         // The long addition avoids int overflow for large offsets: offset 2147483645 needs
         // 2147483649, which only fits in a long. The value reported in the exception is capped at
         // Integer.MAX_VALUE.
         long needed = offset + 4L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("ColorAlpha", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
         }
      }
   }

   @Nonnull
   public static ColorAlpha toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static ColorAlpha toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static ColorAlpha toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      int varBase = offset + 4;
      int off = varBase;
      ColorAlpha result = new ColorAlpha();
      result.alpha = mem.get(PacketIO.PROTO_BYTE, offset + 0);
      result.red = mem.get(PacketIO.PROTO_BYTE, offset + 1);
      result.green = mem.get(PacketIO.PROTO_BYTE, offset + 2);
      result.blue = mem.get(PacketIO.PROTO_BYTE, offset + 3);
      if (cursor != null) {
         // Position becomes offset + 4, so reading a record at offset 10 leaves the cursor at 14.
         cursor.position = off;
      }

      return result;
   }

   /**
    * Returns 4 every time, matching computeSize. No bounds check runs here, so the caller must
    * supply a segment with room for four bytes from offset.
    */
   public int serialize(@Nonnull MemorySegment mem, int offset) {
      mem.set(PacketIO.PROTO_BYTE, offset + 0, this.alpha);
      mem.set(PacketIO.PROTO_BYTE, offset + 1, this.red);
      mem.set(PacketIO.PROTO_BYTE, offset + 2, this.green);
      mem.set(PacketIO.PROTO_BYTE, offset + 3, this.blue);
      int varOffset = offset + 4;
      return varOffset - offset;
   }

   public int computeSize() {
      int size = 4;

      return size;
   }

   @Override
   public ColorAlpha clone() {
      ColorAlpha copy = new ColorAlpha();
      copy.alpha = this.alpha;
      copy.red = this.red;
      copy.green = this.green;
      copy.blue = this.blue;
      return copy;
   }

   /**
    * Compares all four channels exactly, and hashCode uses the same four fields, so equal colors
    * hash alike.
    */
   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof ColorAlpha other)) {
         return false;
      } else {
         return this.alpha == other.alpha
            && this.red == other.red
            && this.green == other.green
            && this.blue == other.blue;
      }
   }

   @Override
   public int hashCode() {
      return Objects.hash(this.alpha, this.red, this.green, this.blue);
   }
}
