/*
 * Reads and writes a 10-byte record: the index as a short at 0, health as a float at 2 and delta
 * as a float at 6, with no padding between them. toObject runs requireBounds first, then reads the
 * three values and sets the cursor to offset + 10. serialize writes the same offsets and returns
 * 10, the same as computeSize. Both directions pass health and delta through
 * PacketIO.requireFinite; the index is copied as is.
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
 * The damage state of one block of a section: its local index, its health and the change that
 * led there (0 in a full snapshot). Fixed 10 bytes.
 */
public class BlockDamageCmd {
   public static final int NULLABLE_BIT_FIELD_SIZE = 0;
   public static final int FIXED_BLOCK_SIZE = 10;
   public static final int VARIABLE_FIELD_COUNT = 0;
   public static final int VARIABLE_BLOCK_START = 10;
   public static final int MAX_SIZE = 10;
   public short index;
   public float health;
   public float delta;

   public BlockDamageCmd() {
   }

   public BlockDamageCmd(short index, float health, float delta) {
      this.index = index;
      this.health = health;
      this.delta = delta;
   }

   public BlockDamageCmd(@Nonnull BlockDamageCmd other) {
      this.index = other.index;
      this.health = other.health;
      this.delta = other.delta;
   }

   /**
    * Fails on a negative offset, then on fewer than 10 bytes from offset; for example, a 25-byte
    * segment accepts offsets 0 to 15.
    */
   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("BlockDamageCmd", offset, (int)mem.byteSize());
      } else {
         long needed = offset + 10L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("BlockDamageCmd", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
         }
      }
   }

   @Nonnull
   public static BlockDamageCmd toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static BlockDamageCmd toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static BlockDamageCmd toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      int varBase = offset + 10;
      int off = varBase;
      BlockDamageCmd result = new BlockDamageCmd();
      // Read as a signed short with no range check.
      result.index = mem.get(PacketIO.PROTO_SHORT, offset + 0);
      result.health = PacketIO.requireFinite(mem.get(PacketIO.PROTO_FLOAT, offset + 2), "Health");
      result.delta = PacketIO.requireFinite(mem.get(PacketIO.PROTO_FLOAT, offset + 6), "Delta");
      // Lets a caller reading several records back to back start the next one at offset + 10.
      if (cursor != null) {
         cursor.position = off;
      }

      return result;
   }

   /**
    * Writes with no bounds check, so mem needs 10 bytes from offset; the index is stored before
    * the float checks run.
    */
   public int serialize(@Nonnull MemorySegment mem, int offset) {
      mem.set(PacketIO.PROTO_SHORT, offset + 0, this.index);
      PacketIO.requireFinite(this.health, "Health");
      mem.set(PacketIO.PROTO_FLOAT, offset + 2, this.health);
      PacketIO.requireFinite(this.delta, "Delta");
      mem.set(PacketIO.PROTO_FLOAT, offset + 6, this.delta);
      int varOffset = offset + 10;
      return varOffset - offset;
   }

   public int computeSize() {
      int size = 10;

      return size;
   }

   @Override
   public BlockDamageCmd clone() {
      // Copies the three primitives, which gives an independent copy like the copy constructor.
      BlockDamageCmd copy = new BlockDamageCmd();
      copy.index = this.index;
      copy.health = this.health;
      copy.delta = this.delta;
      return copy;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof BlockDamageCmd other)) {
         return false;
      } else {
         return this.index == other.index
            && this.health == other.health
            && this.delta == other.delta;
      }
   }

   @Override
   public int hashCode() {
      // Objects.hash boxes the three fields, so the hash follows the same values that equals
      // compares.
      return Objects.hash(this.index, this.health, this.delta);
   }
}
