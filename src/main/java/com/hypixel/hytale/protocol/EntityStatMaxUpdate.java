/*
 * Converts a stat-maximum update between its fields and a fixed five-byte record in a
 * MemorySegment. toObject checks bounds, reads predictable, passes the value through
 * PacketIO.requireFinite and, when given a ReadCursor, moves the cursor to offset + 5. serialize
 * runs the same check before writing and returns 5. Add, Min and Set updates share exactly this
 * layout, so the bytes do not identify the kind; the caller must already know which class to
 * decode with.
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
 * Sets the stat's maximum to value. Byte 0 is predictable and bytes 1-4 the value.
 */
public class EntityStatMaxUpdate extends EntityStatUpdate {
   public static final int NULLABLE_BIT_FIELD_SIZE = 0;
   public static final int FIXED_BLOCK_SIZE = 5;
   public static final int VARIABLE_FIELD_COUNT = 0;
   public static final int VARIABLE_BLOCK_START = 5;
   public static final int MAX_SIZE = 5;
   public float value;

   public EntityStatMaxUpdate() {
   }

   public EntityStatMaxUpdate(boolean predictable, float value) {
      this.predictable = predictable;
      this.value = value;
   }

   public EntityStatMaxUpdate(@Nonnull EntityStatMaxUpdate other) {
      this.predictable = other.predictable;
      this.value = other.value;
   }

   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("EntityStatMaxUpdate", offset, (int)mem.byteSize());
      } else {
         // Summing as a long keeps offset + 5 from wrapping: offset 2147483644 needs 2147483649.
         // The reported size is capped at Integer.MAX_VALUE.
         long needed = offset + 5L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("EntityStatMaxUpdate", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
         }
      }
   }

   @Nonnull
   public static EntityStatMaxUpdate toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static EntityStatMaxUpdate toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static EntityStatMaxUpdate toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      int varBase = offset + 5;
      int off = varBase;
      EntityStatMaxUpdate result = new EntityStatMaxUpdate();
      // predictable comes from EntityStatUpdate and is read as a boolean with no further check.
      result.predictable = mem.get(PacketIO.PROTO_BOOL, offset + 0);
      result.value = PacketIO.requireFinite(mem.get(PacketIO.PROTO_FLOAT, offset + 1), "Value");
      if (cursor != null) {
         cursor.position = off;
      }

      return result;
   }

   @Override
   public int serialize(@Nonnull MemorySegment mem, int offset) {
      mem.set(PacketIO.PROTO_BOOL, offset + 0, this.predictable);
      PacketIO.requireFinite(this.value, "Value");
      // The float sits at byte 1, directly after the boolean, with no padding between them.
      mem.set(PacketIO.PROTO_FLOAT, offset + 1, this.value);
      int varOffset = offset + 5;
      return varOffset - offset;
   }

   @Override
   public int computeSize() {
      int size = 5;

      return size;
   }

   /**
    * Copies both primitive fields, so the copy and the original share nothing.
    */
   @Override
   public EntityStatMaxUpdate clone() {
      EntityStatMaxUpdate copy = new EntityStatMaxUpdate();
      copy.predictable = this.predictable;
      copy.value = this.value;
      return copy;
   }

   /**
    * Compares the value with ==, and hashCode covers the same two fields.
    */
   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof EntityStatMaxUpdate other)) {
         return false;
      } else {
         return this.predictable == other.predictable
            && this.value == other.value;
      }
   }

   @Override
   public int hashCode() {
      return Objects.hash(this.predictable, this.value);
   }
}
