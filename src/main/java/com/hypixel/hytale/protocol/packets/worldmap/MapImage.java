/*
 * Encodes and decodes a record with width at byte 0 and height at byte 4, followed by a VarInt
 * count and that many four-byte ints of pixel data. Before allocating the array, toObject
 * validates the count's encoding, its limit of 4096000 and that the segment can hold every entry.
 * It then reads the fixed fields and moves the cursor past the data. serialize enforces the same
 * limit, and computeSize gives the exact size serialize writes.
 */
package com.hypixel.hytale.protocol.packets.worldmap;

import com.hypixel.hytale.protocol.io.PacketIO;
import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.ReadCursor;
import com.hypixel.hytale.protocol.io.VarInt;

import java.lang.foreign.MemorySegment;
import java.util.Arrays;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The image of one world map chunk: width by height ARGB pixels, row by row.
 */
public class MapImage {
   public static final int NULLABLE_BIT_FIELD_SIZE = 0;
   public static final int FIXED_BLOCK_SIZE = 8;
   public static final int VARIABLE_FIELD_COUNT = 1;
   public static final int VARIABLE_BLOCK_START = 8;
   public static final int MAX_SIZE = 16384013;
   public int width;
   public int height;
   @Nonnull
   public int[] data = new int[0];

   public MapImage() {
   }

   public MapImage(int width, int height, @Nonnull int[] data) {
      this.width = width;
      this.height = height;
      this.data = data;
   }

   public MapImage(@Nonnull MapImage other) {
      this.width = other.width;
      this.height = other.height;
      // Shares the pixel array with the source, whereas clone copies it with Arrays.copyOf.
      this.data = other.data;
   }

   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("MapImage", offset, (int)mem.byteSize());
      } else {
         long needed = offset + 8L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("MapImage", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
         }
      }
   }

   @Nonnull
   public static MapImage toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static MapImage toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static MapImage toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      int varBase = offset + 8;
      int off = varBase;
      int[] dataValue;
      long dataCount = VarInt.getWithLength(mem, off);
      // -1 is what getWithLength returns for a malformed VarInt, so it is rejected before its bits
      // are used.
      if (dataCount == -1L) {
         throw ProtocolException.invalidVarInt("Data");
      }

      // The count is the low 32 bits. The prefix length, in the high 32 bits, is added to off just
      // below.
      int dataLen = (int)dataCount;
      if (dataLen > 4096000) {
         throw ProtocolException.arrayTooLong("Data", dataLen, 4096000);
      }

      off += (int)(dataCount >>> 32);
      // Every entry takes at least 4 bytes, so a count the buffer cannot hold fails before allocation.
      if (off + dataLen * 4L > mem.byteSize()) {
         throw ProtocolException.bufferTooSmall("Data", (int)Math.min(off + dataLen * 4L, 2147483647L), (int)mem.byteSize());
      }

      dataValue = new int[dataLen];
      for (int i = 0; i < dataLen; i++) {
         int item = mem.get(PacketIO.PROTO_INT, off);
         off += 4;
         dataValue[i] = item;
      }

      MapImage result = new MapImage();
      result.width = mem.get(PacketIO.PROTO_INT, offset + 0);
      result.height = mem.get(PacketIO.PROTO_INT, offset + 4);
      result.data = dataValue;
      if (cursor != null) {
         cursor.position = off;
      }

      return result;
   }

   public int serialize(@Nonnull MemorySegment mem, int offset) {
      mem.set(PacketIO.PROTO_INT, offset + 0, this.width);
      mem.set(PacketIO.PROTO_INT, offset + 4, this.height);
      int varOffset = offset + 8;
      // This check runs after width and height are already written, so a too-long array throws
      // with those eight bytes in the segment.
      if (this.data.length > 4096000) {
         throw ProtocolException.arrayTooLong("Data", this.data.length, 4096000);
      }

      varOffset += VarInt.set(mem, varOffset, this.data.length);
      for (int item : this.data) {
         mem.set(PacketIO.PROTO_INT, varOffset, item);
         varOffset += 4;
      }

      return varOffset - offset;
   }

   public int computeSize() {
      int size = 8;
      // For example, a 2 by 2 image holding 4 pixels takes 8 + VarInt.size(4) + 16 bytes.
      size += VarInt.size(this.data.length) + this.data.length * 4;

      return size;
   }

   @Override
   public MapImage clone() {
      MapImage copy = new MapImage();
      copy.width = this.width;
      copy.height = this.height;
      copy.data = Arrays.copyOf(this.data, this.data.length);
      return copy;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof MapImage other)) {
         return false;
      } else {
         return this.width == other.width
            && this.height == other.height
            && Arrays.equals(this.data, other.data);
      }
   }

   @Override
   public int hashCode() {
      // Built by hand with Arrays.hashCode so images with equal pixel contents hash alike,
      // matching equals. Objects.hash would use the int array's identity hash instead.
      int result = 1;
      result = 31 * result + Objects.hashCode(this.width);
      result = 31 * result + Objects.hashCode(this.height);
      result = 31 * result + Arrays.hashCode(this.data);
      return result;
   }
}
