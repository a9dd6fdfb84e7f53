/*
 * Carries a bar, a beat and a millisecond offset, and moves them to and from a fixed 12-byte wire
 * record. toObject checks bounds, then reads two ints and a float at fixed offsets. serialize
 * writes them back in the same order and returns the byte count. There are no optional or
 * variable-length fields, so the size never changes and the cursor only moves past the record.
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
 * A musical position: 1-indexed bar and beat plus an offset in milliseconds.
 */
public class BarBeatPosition {
   public static final int NULLABLE_BIT_FIELD_SIZE = 0;
   /**
    * Two 4-byte ints and a 4-byte float; since nothing is variable, the variable block start and
    * the maximum size equal this value.
    */
   public static final int FIXED_BLOCK_SIZE = 12;
   public static final int VARIABLE_FIELD_COUNT = 0;
   public static final int VARIABLE_BLOCK_START = 12;
   public static final int MAX_SIZE = 12;
   public int bar;
   public int beat;
   public float ms;

   public BarBeatPosition() {
   }

   public BarBeatPosition(int bar, int beat, float ms) {
      this.bar = bar;
      this.beat = beat;
      this.ms = ms;
   }

   public BarBeatPosition(@Nonnull BarBeatPosition other) {
      this.bar = other.bar;
      this.beat = other.beat;
      this.ms = other.ms;
   }

   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("BarBeatPosition", offset, (int)mem.byteSize());
      } else {
         // Computed in long so that an offset near Integer.MAX_VALUE cannot wrap; offset 10 in a
         // 20-byte segment needs 22 bytes and throws.
         long needed = offset + 12L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("BarBeatPosition", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
         }
      }
   }

   @Nonnull
   public static BarBeatPosition toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static BarBeatPosition toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static BarBeatPosition toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      int varBase = offset + 12;
      int off = varBase;
      BarBeatPosition result = new BarBeatPosition();
      result.bar = mem.get(PacketIO.PROTO_INT, offset + 0);
      result.beat = mem.get(PacketIO.PROTO_INT, offset + 4);
      // ms goes through PacketIO.requireFinite when it is read, and again before it is written.
      result.ms = PacketIO.requireFinite(mem.get(PacketIO.PROTO_FLOAT, offset + 8), "Ms");
      if (cursor != null) {
         // A caller-supplied cursor is moved to offset + 12, where the next record starts.
         cursor.position = off;
      }

      return result;
   }

   /**
    * There is no bounds check here, so the caller must leave 12 bytes free from offset.
    */
   public int serialize(@Nonnull MemorySegment mem, int offset) {
      mem.set(PacketIO.PROTO_INT, offset + 0, this.bar);
      mem.set(PacketIO.PROTO_INT, offset + 4, this.beat);
      // bar and beat are already written when this check runs, so a throw leaves them in the
      // buffer.
      PacketIO.requireFinite(this.ms, "Ms");
      mem.set(PacketIO.PROTO_FLOAT, offset + 8, this.ms);
      int varOffset = offset + 12;
      return varOffset - offset;
   }

   public int computeSize() {
      int size = 12;

      return size;
   }

   @Override
   public BarBeatPosition clone() {
      BarBeatPosition copy = new BarBeatPosition();
      copy.bar = this.bar;
      copy.beat = this.beat;
      copy.ms = this.ms;
      return copy;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof BarBeatPosition other)) {
         return false;
      } else {
         return this.bar == other.bar
            && this.beat == other.beat
            && this.ms == other.ms;
      }
   }

   @Override
   public int hashCode() {
      return Objects.hash(this.bar, this.beat, this.ms);
   }
}
