/*
 * Encodes and decodes one fixed six-byte record: a short at byte 0 and an int at byte 2, with no
 * null bits and no variable part. toObject checks bounds, reads both values and, when given a
 * ReadCursor, leaves it just past the record so the caller can read the next item. serialize
 * writes the same two slots and reports the six bytes it used.
 */
package com.hypixel.hytale.protocol.packets.world;

import com.hypixel.hytale.protocol.io.PacketIO;
import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.ReadCursor;

import java.lang.foreign.MemorySegment;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The new height of one column of a heightmap chunk, by its offset (z * 32 + x) in the chunk.
 */
public class SetHeightCmd {
   public static final int NULLABLE_BIT_FIELD_SIZE = 0;
   public static final int FIXED_BLOCK_SIZE = 6;
   public static final int VARIABLE_FIELD_COUNT = 0;
   public static final int VARIABLE_BLOCK_START = 6;
   public static final int MAX_SIZE = 6;
   /**
    * This is a column position inside the chunk, not a buffer position. The offset parameters of
    * toObject and serialize are byte positions in the segment and are unrelated to it.
    */
   public short offset;
   public int height;

   public SetHeightCmd() {
   }

   public SetHeightCmd(short offset, int height) {
      this.offset = offset;
      this.height = height;
   }

   public SetHeightCmd(@Nonnull SetHeightCmd other) {
      this.offset = other.offset;
      this.height = other.height;
   }

   /**
    * Fails for a negative start or when fewer than six bytes remain. The sum is taken in long so a
    * start near Integer.MAX_VALUE cannot wrap. Example: start 10 in a 15-byte segment needs 16
    * bytes and fails.
    */
   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("SetHeightCmd", offset, (int)mem.byteSize());
      } else {
         long needed = offset + 6L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("SetHeightCmd", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
         }
      }
   }

   @Nonnull
   public static SetHeightCmd toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static SetHeightCmd toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static SetHeightCmd toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      int varBase = offset + 6;
      int off = varBase;
      SetHeightCmd result = new SetHeightCmd();
      result.offset = mem.get(PacketIO.PROTO_SHORT, offset + 0);
      result.height = mem.get(PacketIO.PROTO_INT, offset + 2);
      if (cursor != null) {
         // Always offset + 6, so a record read at 100 leaves the cursor at 106.
         cursor.position = off;
      }

      return result;
   }

   public int serialize(@Nonnull MemorySegment mem, int offset) {
      mem.set(PacketIO.PROTO_SHORT, offset + 0, this.offset);
      mem.set(PacketIO.PROTO_INT, offset + 2, this.height);
      int varOffset = offset + 6;
      // Always 6, the same as computeSize and MAX_SIZE, so a caller may allocate exactly
      // computeSize bytes.
      return varOffset - offset;
   }

   public int computeSize() {
      int size = 6;

      return size;
   }

   @Override
   public SetHeightCmd clone() {
      SetHeightCmd copy = new SetHeightCmd();
      copy.offset = this.offset;
      copy.height = this.height;
      return copy;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof SetHeightCmd other)) {
         return false;
      } else {
         return this.offset == other.offset
            && this.height == other.height;
      }
   }

   @Override
   public int hashCode() {
      return Objects.hash(this.offset, this.height);
   }
}
