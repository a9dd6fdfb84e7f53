/*
 * Encodes and decodes a sphere described only by its radius, stored as one eight-byte double at
 * offset 0. toObject and the static getter pass the decoded value through PacketIO.requireFinite.
 * serialize does the same before writing, so the finite check applies when reading and when
 * writing. With no variable fields, computeSize, MAX_SIZE and the value serialize returns are all
 * 8.
 */
package com.hypixel.hytale.protocol;

import com.hypixel.hytale.protocol.io.PacketIO;
import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.ReadCursor;

import java.lang.foreign.MemorySegment;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class HitSphere {
   public double radius;

   public static final int NULLABLE_BIT_FIELD_SIZE = 0;
   /**
    * Exactly one double: Double.BYTES is 8, which matches VARIABLE_BLOCK_START.
    */
   public static final int FIXED_BLOCK_SIZE = NULLABLE_BIT_FIELD_SIZE + Double.BYTES;
   public static final int VARIABLE_FIELD_COUNT = 0;
   public static final int VARIABLE_BLOCK_START = 8;
   public static final int MAX_SIZE = VARIABLE_BLOCK_START;

   public HitSphere() {
   }

   public HitSphere(double radius) {
      this.radius = radius;
   }

   public HitSphere(@Nonnull HitSphere other) {
      this.radius = other.radius;
   }

   /**
    * Needs base + 8 bytes; the long arithmetic avoids int overflow for offsets near
    * Integer.MAX_VALUE.
    */
   public static void requireBounds(@Nonnull MemorySegment mem, int base) {
      if (base < 0) throw ProtocolException.invalidOffset("HitSphere", base, (int) mem.byteSize());
      long needed = base + (long) FIXED_BLOCK_SIZE;
      if (needed > mem.byteSize())
         throw ProtocolException.bufferTooSmall("HitSphere", (int) Math.min(needed, Integer.MAX_VALUE), (int) mem.byteSize());
   }

   public static double getRadius(@Nonnull MemorySegment mem) {
      return getRadius(mem, 0);
   }

   public static double getRadius(@Nonnull MemorySegment mem, int base) {
      return PacketIO.requireFinite(mem.get(PacketIO.PROTO_DOUBLE, base + 0), "Radius");
   }

   public static HitSphere toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   public static HitSphere toObject(@Nonnull MemorySegment mem, int base) {
      return toObject(mem, base, null);
   }

   public static HitSphere toObject(@Nonnull MemorySegment mem, int base, @Nullable ReadCursor cur) {
      requireBounds(mem, base);
      HitSphere obj = new HitSphere(PacketIO.requireFinite(mem.get(PacketIO.PROTO_DOUBLE, base + 0), "Radius"));
      // Moves an optional cursor eight bytes past base, to the end of the record.
      if (cur != null) cur.position = base + VARIABLE_BLOCK_START;
      return obj;
   }

   public int serialize(@Nonnull MemorySegment mem, int base) {
      int pos = base;
      // The check runs before the set call, ahead of any byte being written at this offset.
      PacketIO.requireFinite(this.radius, "Radius");
      mem.set(PacketIO.PROTO_DOUBLE, pos + 0, this.radius);
      pos = base + VARIABLE_BLOCK_START;
      return pos - base;
   }

   public int computeSize() {
      int size = VARIABLE_BLOCK_START;
      return size;
   }

   public HitSphere clone() {
      HitSphere copy = new HitSphere();
      copy.radius = this.radius;
      return copy;
   }

   public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof HitSphere)) return false;
      HitSphere other = (HitSphere) o;
      // The radius is the only state, so comparing it with == decides equality.
      return this.radius == other.radius;
   }

   @Override
   public int hashCode() {
      return Objects.hash(this.radius);
   }
}
