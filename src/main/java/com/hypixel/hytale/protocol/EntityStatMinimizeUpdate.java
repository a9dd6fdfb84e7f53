/*
 * Holds only the inherited predictable flag, stored as one boolean byte at offset with no null
 * bits and no variable part. The getters read that byte in place, and toObject wraps it in a new
 * object and advances an optional cursor by one. serialize and computeSize both give the constant
 * size 1.
 */
package com.hypixel.hytale.protocol;

import com.hypixel.hytale.protocol.io.PacketIO;
import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.ReadCursor;

import java.lang.foreign.MemorySegment;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class EntityStatMinimizeUpdate extends EntityStatUpdate {
   public static final int NULLABLE_BIT_FIELD_SIZE = 0;
   public static final int FIXED_BLOCK_SIZE = 1;
   public static final int VARIABLE_FIELD_COUNT = 0;
   public static final int VARIABLE_BLOCK_START = 1;
   public static final int MAX_SIZE = 1;

   public EntityStatMinimizeUpdate() {
   }

   public EntityStatMinimizeUpdate(boolean predictable) {
      this.predictable = predictable;
   }

   public EntityStatMinimizeUpdate(@Nonnull EntityStatMinimizeUpdate other) {
      this.predictable = other.predictable;
   }

   /**
    * Fails on a negative offset or when the segment has no byte at offset; the long sum keeps a
    * large offset from overflowing.
    */
   public static void requireBounds(MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("EntityStatMinimizeUpdate", offset, (int)mem.byteSize());
      } else {
         long needed = offset + 1L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("EntityStatMinimizeUpdate", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
         }
      }
   }

   public static boolean getPredictable(MemorySegment mem) {
      return getPredictable(mem, 0);
   }

   public static boolean getPredictable(MemorySegment mem, int offset) {
      return mem.get(PacketIO.PROTO_BOOL, offset + 0);
   }

   public static EntityStatMinimizeUpdate toObject(MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   public static EntityStatMinimizeUpdate toObject(MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   /**
    * The optional cursor moves to offset + 1, the end of this one-byte record.
    */
   public static EntityStatMinimizeUpdate toObject(MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      EntityStatMinimizeUpdate result = new EntityStatMinimizeUpdate(mem.get(PacketIO.PROTO_BOOL, offset + 0));
      if (cursor != null) {
         cursor.position = offset + 1;
      }

      return result;
   }

   /**
    * Writes only byte 0 and returns 1, in agreement with computeSize and MAX_SIZE.
    */
   @Override
   public int serialize(@Nonnull MemorySegment mem, int offset) {
      mem.set(PacketIO.PROTO_BOOL, offset + 0, this.predictable);
      return 1;
   }

   @Override
   public int computeSize() {
      return 1;
   }

   /**
    * The single boolean is the whole state, so copying it is enough.
    */
   @Override
   public EntityStatMinimizeUpdate clone() {
      EntityStatMinimizeUpdate copy = new EntityStatMinimizeUpdate();
      copy.predictable = this.predictable;
      return copy;
   }

   /**
    * Only predictable takes part in equality, and hashCode uses the same field.
    */
   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else {
         return !(obj instanceof EntityStatMinimizeUpdate other) ? false : this.predictable == other.predictable;
      }
   }

   @Override
   public int hashCode() {
      return Objects.hash(this.predictable);
   }
}
