/*
 * Reads, writes and sizes the variable-length ints used for string lengths, array counts and type
 * ids. set and size walk the value the same way, so size(v) always equals what set writes.
 * getWithLength returns value and length together so callers can step past the prefix.
 */
package com.hypixel.hytale.protocol.io;

import java.lang.foreign.MemorySegment;

import javax.annotation.Nonnull;

/**
 * Unsigned LEB128 integers: seven bits per byte, least significant group first, the high bit set
 * on every byte but the last. Only non-negative ints are encoded, so at most five bytes.
 */
public final class VarInt {
   private static final int MAX_BYTES = 5;

   private VarInt() {
   }

   /**
    * Returns the value in the low 32 bits and the number of bytes it took in the high 32 bits, or
    * -1 when the bytes run past the segment, take more than five bytes or exceed Integer.MAX_VALUE.
    */
   public static long getWithLength(@Nonnull MemorySegment mem, int offset) {
      // -1 cannot be a valid result, since a valid one always carries a length of 1 to 5 in its
      // high bits.
      if (offset < 0) {
         return -1L;
      }

      long size = mem.byteSize();
      int value = 0;

      for (int i = 0; i < MAX_BYTES; i++) {
         if (offset + (long)i >= size) {
            return -1L;
         }

         int b = mem.get(PacketIO.PROTO_BYTE, offset + i) & 0xFF;
         // The fifth byte may only carry the top four bits of a non-negative int.
         if (i == MAX_BYTES - 1 && b > 0x07) {
            return -1L;
         }

         value |= (b & 0x7F) << (7 * i);
         if ((b & 0x80) == 0) {
            // The bytes 0xAC 0x02 give 0x2C + (0x02 << 7) = 300 with length 2, returned as (2L <<
            // 32) | 300.
            return (long)(i + 1) << 32 | value & 0xFFFFFFFFL;
         }
      }

      return -1L;
   }

   /**
    * Writes the value at offset and returns the number of bytes written.
    */
   public static int set(@Nonnull MemorySegment mem, int offset, int value) {
      if (value < 0) {
         throw new IllegalArgumentException("VarInt cannot encode the negative value " + value);
      }

      int pos = offset;

      while ((value & ~0x7F) != 0) {
         mem.set(PacketIO.PROTO_BYTE, pos++, (byte)(value & 0x7F | 0x80));
         value >>>= 7;
      }

      mem.set(PacketIO.PROTO_BYTE, pos++, (byte)value);
      return pos - offset;
   }

   public static int size(int value) {
      if (value < 0) {
         throw new IllegalArgumentException("VarInt cannot encode the negative value " + value);
      }

      int bytes = 1;

      while ((value & ~0x7F) != 0) {
         value >>>= 7;
         bytes++;
      }

      return bytes;
   }
}
