/*
 * Stores a color as four single-byte channels (red, green, blue, alpha), in that order at offsets
 * 0 to 3. The encoding is a fixed 4 bytes with no variable part. toObject checks those 4 bytes,
 * reads each channel and moves the cursor to offset + 4; serialize writes them back and reports 4.
 * The channels are signed Java bytes, so values above 127 read as negative numbers.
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
 * UI data value: an RGBA color, one byte per channel.
 */
public class UIColorDataValue extends UIDataValue {
   public static final int NULLABLE_BIT_FIELD_SIZE = 0;
   public static final int FIXED_BLOCK_SIZE = 4;
   public static final int VARIABLE_FIELD_COUNT = 0;
   public static final int VARIABLE_BLOCK_START = 4;
   /**
    * Same as FIXED_BLOCK_SIZE; a color never has variable data.
    */
   public static final int MAX_SIZE = 4;
   public byte red;
   public byte green;
   public byte blue;
   /**
    * An alpha byte of 255 on the wire is -1 here; Byte.toUnsignedInt(alpha) gives 255.
    */
   public byte alpha;

   public UIColorDataValue() {
   }

   public UIColorDataValue(byte red, byte green, byte blue, byte alpha) {
      this.red = red;
      this.green = green;
      this.blue = blue;
      this.alpha = alpha;
   }

   public UIColorDataValue(@Nonnull UIColorDataValue other) {
      this.red = other.red;
      this.green = other.green;
      this.blue = other.blue;
      this.alpha = other.alpha;
   }

   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("UIColorDataValue", offset, (int)mem.byteSize());
      } else {
         // All four channel bytes must be present; in a 10-byte segment the last accepted offset
         // is 6.
         long needed = offset + 4L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("UIColorDataValue", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
         }
      }
   }

   @Nonnull
   public static UIColorDataValue toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static UIColorDataValue toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static UIColorDataValue toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      int varBase = offset + 4;
      int off = varBase;
      UIColorDataValue result = new UIColorDataValue();
      result.red = mem.get(PacketIO.PROTO_BYTE, offset + 0);
      result.green = mem.get(PacketIO.PROTO_BYTE, offset + 1);
      result.blue = mem.get(PacketIO.PROTO_BYTE, offset + 2);
      // Channel order must match serialize exactly; swapping any two would swap colors without any
      // error.
      result.alpha = mem.get(PacketIO.PROTO_BYTE, offset + 3);
      if (cursor != null) {
         // The cursor ends at offset + 4.
         cursor.position = off;
      }

      return result;
   }

   @Override
   public int serialize(@Nonnull MemorySegment mem, int offset) {
      mem.set(PacketIO.PROTO_BYTE, offset + 0, this.red);
      mem.set(PacketIO.PROTO_BYTE, offset + 1, this.green);
      mem.set(PacketIO.PROTO_BYTE, offset + 2, this.blue);
      mem.set(PacketIO.PROTO_BYTE, offset + 3, this.alpha);
      int varOffset = offset + 4;
      // Always 4, matching computeSize.
      return varOffset - offset;
   }

   @Override
   public int computeSize() {
      int size = 4;

      return size;
   }

   @Override
   public UIColorDataValue clone() {
      UIColorDataValue copy = new UIColorDataValue();
      copy.red = this.red;
      copy.green = this.green;
      copy.blue = this.blue;
      copy.alpha = this.alpha;
      // Field copies make an independent copy, since all state is primitive.
      return copy;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof UIColorDataValue other)) {
         return false;
      } else {
         // Equal only if all four channels match; two colors that differ only in alpha are
         // different values.
         return this.red == other.red
            && this.green == other.green
            && this.blue == other.blue
            && this.alpha == other.alpha;
      }
   }

   @Override
   public int hashCode() {
      return Objects.hash(this.red, this.green, this.blue, this.alpha);
   }
}
