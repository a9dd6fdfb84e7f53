/*
 * Encodes a timestamp as a fixed 12-byte record in a MemorySegment: an 8-byte seconds value at
 * offset 0 and a 4-byte nanos value at offset 8, with no presence flags and no variable part.
 * toObject checks bounds and then reads both fields, while serialize writes them and returns 12.
 * computeSize reports the same 12, so callers can size a buffer before writing.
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
 * A point in time: whole seconds since the epoch plus the nanoseconds within that second.
 */
public class InstantData {
   public static final int NULLABLE_BIT_FIELD_SIZE = 0;
   public static final int FIXED_BLOCK_SIZE = 12;
   public static final int VARIABLE_FIELD_COUNT = 0;
   public static final int VARIABLE_BLOCK_START = 12;
   public static final int MAX_SIZE = 12;
   public long seconds;
   public int nanos;

   public InstantData() {
   }

   public InstantData(long seconds, int nanos) {
      this.seconds = seconds;
      this.nanos = nanos;
   }

   public InstantData(@Nonnull InstantData other) {
      this.seconds = other.seconds;
      this.nanos = other.nanos;
   }

   /**
    * The sum is done in long so an offset near Integer.MAX_VALUE cannot wrap: offset 2147483640
    * needs 2147483652, which is clamped to 2147483647 for the error.
    */
   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("InstantData", offset, (int)mem.byteSize());
      } else {
         long needed = offset + 12L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("InstantData", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
         }
      }
   }

   @Nonnull
   public static InstantData toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static InstantData toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static InstantData toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      int varBase = offset + 12;
      int off = varBase;
      InstantData result = new InstantData();
      result.seconds = mem.get(PacketIO.PROTO_LONG, offset + 0);
      // nanos is copied as stored; nothing checks that it stays below one second's worth.
      result.nanos = mem.get(PacketIO.PROTO_INT, offset + 8);
      // With no variable block, a supplied cursor ends at offset + 12, just past the record.
      if (cursor != null) {
         cursor.position = off;
      }

      return result;
   }

   /**
    * No bounds check is made here, so mem must hold 12 bytes from offset; the return value is
    * always 12.
    */
   public int serialize(@Nonnull MemorySegment mem, int offset) {
      mem.set(PacketIO.PROTO_LONG, offset + 0, this.seconds);
      mem.set(PacketIO.PROTO_INT, offset + 8, this.nanos);
      int varOffset = offset + 12;
      return varOffset - offset;
   }

   public int computeSize() {
      int size = 12;

      return size;
   }

   @Override
   public InstantData clone() {
      InstantData copy = new InstantData();
      copy.seconds = this.seconds;
      copy.nanos = this.nanos;
      return copy;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof InstantData other)) {
         return false;
      } else {
         // Both fields take part, so two instants match only when seconds and nanos both agree.
         return this.seconds == other.seconds
            && this.nanos == other.nanos;
      }
   }

   @Override
   public int hashCode() {
      return Objects.hash(this.seconds, this.nanos);
   }
}
