/*
 * Carries integer x, y and z, and converts them to and from a fixed 12-byte wire record of three
 * ints. toObject checks bounds before reading at offsets 0, 4 and 8, and serialize writes the same
 * layout and returns 12. With no optional or variable-length fields, every instance has the same
 * size.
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
 * The position of a block in world coordinates.
 */
public class BlockPosition {
   public static final int NULLABLE_BIT_FIELD_SIZE = 0;
   /**
    * Three 4-byte ints and no null bits, so variable data would start at 12 and the record can
    * never be larger.
    */
   public static final int FIXED_BLOCK_SIZE = 12;
   public static final int VARIABLE_FIELD_COUNT = 0;
   public static final int VARIABLE_BLOCK_START = 12;
   public static final int MAX_SIZE = 12;
   public int x;
   public int y;
   public int z;

   public BlockPosition() {
   }

   public BlockPosition(int x, int y, int z) {
      this.x = x;
      this.y = y;
      this.z = z;
   }

   public BlockPosition(@Nonnull BlockPosition other) {
      this.x = other.x;
      this.y = other.y;
      this.z = other.z;
   }

   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("BlockPosition", offset, (int)mem.byteSize());
      } else {
         // Long arithmetic keeps offset + 12 from wrapping; a negative offset has already failed
         // above with invalidOffset.
         long needed = offset + 12L;
         if (needed > mem.byteSize()) {
            // The needed size is capped at Integer.MAX_VALUE before the cast, so the exception
            // receives a valid int.
            throw ProtocolException.bufferTooSmall("BlockPosition", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
         }
      }
   }

   @Nonnull
   public static BlockPosition toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static BlockPosition toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static BlockPosition toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      int varBase = offset + 12;
      int off = varBase;
      BlockPosition result = new BlockPosition();
      result.x = mem.get(PacketIO.PROTO_INT, offset + 0);
      result.y = mem.get(PacketIO.PROTO_INT, offset + 4);
      result.z = mem.get(PacketIO.PROTO_INT, offset + 8);
      if (cursor != null) {
         // When a cursor is given, it is left just past the record, ready for the next field.
         cursor.position = off;
      }

      return result;
   }

   /**
    * Writes without a bounds check, so writing past the end of the segment fails with the
    * segment's IndexOutOfBoundsException.
    */
   public int serialize(@Nonnull MemorySegment mem, int offset) {
      mem.set(PacketIO.PROTO_INT, offset + 0, this.x);
      mem.set(PacketIO.PROTO_INT, offset + 4, this.y);
      mem.set(PacketIO.PROTO_INT, offset + 8, this.z);
      int varOffset = offset + 12;
      return varOffset - offset;
   }

   public int computeSize() {
      int size = 12;

      return size;
   }

   @Override
   public BlockPosition clone() {
      BlockPosition copy = new BlockPosition();
      copy.x = this.x;
      copy.y = this.y;
      copy.z = this.z;
      return copy;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof BlockPosition other)) {
         return false;
      } else {
         return this.x == other.x
            && this.y == other.y
            && this.z == other.z;
      }
   }

   @Override
   public int hashCode() {
      // Consistent with equals, which compares the same three ints.
      return Objects.hash(this.x, this.y, this.z);
   }
}
