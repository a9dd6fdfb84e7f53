/*
 * Holds one short per column of a 32x32 area in a flat array and converts it to and from a compact
 * palette form. serialize builds the palette by linear search in first-seen order and writes one
 * index byte per column. deserialize reads that layout back from a MemorySegment at a given offset
 * and overwrites every column.
 */
package com.hypixel.hytale.server.core.universe.world.chunk.palette;

import com.hypixel.hytale.server.core.util.io.MemorySegmentUtil;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * One short per column of a 32x32 chunk column. Serialized as a palette: the count of distinct values, the values
 * (big-endian shorts), then one byte per column (z-major) indexing the palette; a column of more than 256 distinct
 * values cannot occur for heights.
 */
public class ShortBytePalette {
   /**
    * Column (x, z) lives at z * 32 + x, so the 1024 entries run through x fastest within each z
    * row.
    */
   private final short[] values = new short[1024];

   public ShortBytePalette(short initial) {
      Arrays.fill(this.values, initial);
   }

   public short get(int x, int z) {
      // Masking with 31 keeps only the low five bits, so world coordinates map into the column;
      // for example x = 35, z = 2 gives (2 << 5) | 3 = 67.
      return this.values[(z & 31) << 5 | x & 31];
   }

   public void set(int x, int z, short value) {
      this.values[(z & 31) << 5 | x & 31] = value;
   }

   public void copyFrom(@Nonnull ShortBytePalette other) {
      System.arraycopy(other.values, 0, this.values, 0, this.values.length);
   }

   @Nonnull
   public byte[] serialize() {
      // Sized to 256 because each palette position must fit in one index byte.
      short[] palette = new short[256];
      int size = 0;
      byte[] indexes = new byte[1024];

      for (int i = 0; i < 1024; i++) {
         int p = 0;
         // Linear search over the palette built so far, so a value's position is where it was
         // first seen in column order.
         while (p < size && palette[p] != this.values[i]) {
            p++;
         }

         if (p == size) {
            palette[size++] = this.values[i];
         }

         // Positions 128 to 255 become negative bytes here, for example 200 becomes -56;
         // deserialize masks with 255 to read 200 back.
         indexes[i] = (byte)p;
      }

      // Layout is a 2-byte count, 2 bytes per palette value, then 1024 index bytes; three distinct
      // values give 2 + 6 + 1024 = 1032 bytes.
      MemorySegment out = MemorySegment.ofArray(new byte[2 + size * 2 + 1024]);
      out.set(MemorySegmentUtil.SHORT_BE, 0L, (short)size);
      for (int p = 0; p < size; p++) {
         out.set(MemorySegmentUtil.SHORT_BE, 2L + p * 2L, palette[p]);
      }

      MemorySegment.copy(MemorySegment.ofArray(indexes), 0L, out, 2L + size * 2L, 1024L);
      return out.toArray(ValueLayout.JAVA_BYTE);
   }

   /**
    * Reads what {@link #serialize} wrote, starting at {@code offset}.
    */
   public void deserialize(@Nonnull MemorySegment in, long offset) {
      int size = in.get(MemorySegmentUtil.SHORT_BE, offset);
      // Index bytes start right after the count and the palette values.
      long indexStart = offset + 2L + size * 2L;

      for (int i = 0; i < 1024; i++) {
         int p = in.get(ValueLayout.JAVA_BYTE, indexStart + i) & 255;
         // Each column's index selects a palette value, which is read again from the segment
         // instead of being cached.
         this.values[i] = in.get(MemorySegmentUtil.SHORT_BE, offset + 2L + p * 2L);
      }
   }
}
