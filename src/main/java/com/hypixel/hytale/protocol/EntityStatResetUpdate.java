/*
 * Encodes and decodes an entity stat update whose whole body is the inherited predictable flag,
 * stored in a single byte. With no variable fields, VARIABLE_BLOCK_START, MAX_SIZE and computeSize
 * all equal 1, and serialize always reports one byte written. toObject checks that the byte is in
 * bounds, reads it, and moves an optional ReadCursor to base + 1. The static getters read the flag
 * without building an object.
 */
package com.hypixel.hytale.protocol;

import com.hypixel.hytale.protocol.io.PacketIO;
import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.ReadCursor;

import java.lang.foreign.MemorySegment;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class EntityStatResetUpdate extends EntityStatUpdate {
   public static final int NULLABLE_BIT_FIELD_SIZE = 0;
   public static final int FIXED_BLOCK_SIZE = NULLABLE_BIT_FIELD_SIZE + Byte.BYTES;
   public static final int VARIABLE_FIELD_COUNT = 0;
   public static final int VARIABLE_BLOCK_START = 1;
   /**
    * The record never grows, so its largest size equals the one-byte fixed block.
    */
   public static final int MAX_SIZE = VARIABLE_BLOCK_START;

   public EntityStatResetUpdate() {
   }

   public EntityStatResetUpdate(boolean predictable) {
      this.predictable = predictable;
   }

   public EntityStatResetUpdate(@Nonnull EntityStatResetUpdate other) {
      this.predictable = other.predictable;
   }

   /**
    * The long sum keeps base + 1 from wrapping when base is Integer.MAX_VALUE; a negative base is
    * rejected before that.
    */
   public static void requireBounds(@Nonnull MemorySegment mem, int base) {
      if (base < 0) throw ProtocolException.invalidOffset("EntityStatResetUpdate", base, (int) mem.byteSize());
      long needed = base + (long) FIXED_BLOCK_SIZE;
      if (needed > mem.byteSize())
         throw ProtocolException.bufferTooSmall("EntityStatResetUpdate", (int) Math.min(needed, Integer.MAX_VALUE), (int) mem.byteSize());
   }

   public static boolean getPredictable(@Nonnull MemorySegment mem) {
      return getPredictable(mem, 0);
   }

   public static boolean getPredictable(@Nonnull MemorySegment mem, int base) {
      return mem.get(PacketIO.PROTO_BOOL, base + 0);
   }

   public static EntityStatResetUpdate toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   public static EntityStatResetUpdate toObject(@Nonnull MemorySegment mem, int base) {
      return toObject(mem, base, null);
   }

   public static EntityStatResetUpdate toObject(@Nonnull MemorySegment mem, int base, @Nullable ReadCursor cur) {
      requireBounds(mem, base);
      EntityStatResetUpdate obj = new EntityStatResetUpdate(mem.get(PacketIO.PROTO_BOOL, base + 0));
      // Places the cursor on the first byte after this record, so a caller can keep reading.
      if (cur != null) cur.position = base + VARIABLE_BLOCK_START;
      return obj;
   }

   @Override
   public int serialize(@Nonnull MemorySegment mem, int base) {
      int pos = base;
      mem.set(PacketIO.PROTO_BOOL, pos + 0, this.predictable);
      // No variable data follows, so the returned length is 1 whatever the flag's value.
      pos = base + VARIABLE_BLOCK_START;
      return pos - base;
   }

   @Override
   public int computeSize() {
      int size = VARIABLE_BLOCK_START;
      return size;
   }

   /**
    * Copying the single boolean is a full copy.
    */
   public EntityStatResetUpdate clone() {
      EntityStatResetUpdate copy = new EntityStatResetUpdate();
      copy.predictable = this.predictable;
      return copy;
   }

   public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof EntityStatResetUpdate)) return false;
      EntityStatResetUpdate other = (EntityStatResetUpdate) o;
      // Only the flag tells two reset updates apart, which matches hashCode.
      return this.predictable == other.predictable;
   }

   @Override
   public int hashCode() {
      return Objects.hash(this.predictable);
   }
}
