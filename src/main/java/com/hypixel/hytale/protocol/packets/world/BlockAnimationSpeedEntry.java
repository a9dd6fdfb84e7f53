/*
 * Encodes one block's speed and phase override in a fixed 10-byte record: a short at 0 and two
 * floats at 2 and 6, with no padding between them. toObject checks that the 10 bytes fit, reads
 * the three values and leaves the cursor 10 bytes on. serialize writes them back at the same
 * offsets, and both it and computeSize give 10. speed and phase go through PacketIO.requireFinite
 * in both directions; index does not.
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
 * The animation speed and phase override of one block of a section, by its index in the section.
 */
public class BlockAnimationSpeedEntry {
   public static final int NULLABLE_BIT_FIELD_SIZE = 0;
   public static final int FIXED_BLOCK_SIZE = 10;
   public static final int VARIABLE_FIELD_COUNT = 0;
   public static final int VARIABLE_BLOCK_START = 10;
   public static final int MAX_SIZE = 10;
   /**
    * Stored as a 16-bit short; no range check is made on it when reading or writing.
    */
   public short index;
   public float speed;
   public float phase;

   public BlockAnimationSpeedEntry() {
   }

   public BlockAnimationSpeedEntry(short index, float speed, float phase) {
      this.index = index;
      this.speed = speed;
      this.phase = phase;
   }

   public BlockAnimationSpeedEntry(@Nonnull BlockAnimationSpeedEntry other) {
      this.index = other.index;
      this.speed = other.speed;
      this.phase = other.phase;
   }

   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("BlockAnimationSpeedEntry", offset, (int)mem.byteSize());
      } else {
         // Computed as a long, so an offset near Integer.MAX_VALUE does not wrap before the
         // comparison.
         long needed = offset + 10L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("BlockAnimationSpeedEntry", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
         }
      }
   }

   @Nonnull
   public static BlockAnimationSpeedEntry toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static BlockAnimationSpeedEntry toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static BlockAnimationSpeedEntry toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      // With no variable fields, varBase is simply the record's end, offset + 10, which becomes
      // the cursor position.
      int varBase = offset + 10;
      int off = varBase;
      BlockAnimationSpeedEntry result = new BlockAnimationSpeedEntry();
      result.index = mem.get(PacketIO.PROTO_SHORT, offset + 0);
      result.speed = PacketIO.requireFinite(mem.get(PacketIO.PROTO_FLOAT, offset + 2), "Speed");
      result.phase = PacketIO.requireFinite(mem.get(PacketIO.PROTO_FLOAT, offset + 6), "Phase");
      if (cursor != null) {
         cursor.position = off;
      }

      return result;
   }

   public int serialize(@Nonnull MemorySegment mem, int offset) {
      // There is no requireBounds call on write, so mem must hold 10 bytes from offset. Each float
      // is checked just before it is stored, after index has already been written.
      mem.set(PacketIO.PROTO_SHORT, offset + 0, this.index);
      PacketIO.requireFinite(this.speed, "Speed");
      mem.set(PacketIO.PROTO_FLOAT, offset + 2, this.speed);
      PacketIO.requireFinite(this.phase, "Phase");
      mem.set(PacketIO.PROTO_FLOAT, offset + 6, this.phase);
      int varOffset = offset + 10;
      return varOffset - offset;
   }

   public int computeSize() {
      int size = 10;

      return size;
   }

   @Override
   public BlockAnimationSpeedEntry clone() {
      // All three fields are primitives, so this field-by-field copy is a full copy, the same as
      // the copy constructor makes.
      BlockAnimationSpeedEntry copy = new BlockAnimationSpeedEntry();
      copy.index = this.index;
      copy.speed = this.speed;
      copy.phase = this.phase;
      return copy;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof BlockAnimationSpeedEntry other)) {
         return false;
      } else {
         return this.index == other.index
            && this.speed == other.speed
            && this.phase == other.phase;
      }
   }

   @Override
   public int hashCode() {
      return Objects.hash(this.index, this.speed, this.phase);
   }
}
