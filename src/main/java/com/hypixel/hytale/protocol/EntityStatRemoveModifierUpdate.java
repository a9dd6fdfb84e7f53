/*
 * Encodes and decodes an entity stat update that names a modifier by key, using a one-byte fixed
 * block followed by a single variable string. Byte 0 holds the inherited predictable flag, and the
 * key starts at byte 1 as a VarInt-prefixed string read and written with a limit of 4096000. The
 * static getters pull one field straight out of a segment. toObject builds the full object and can
 * move a shared ReadCursor past the record, and serialize and computeSize write and size the same
 * layout.
 */
package com.hypixel.hytale.protocol;

import com.hypixel.hytale.protocol.io.PacketIO;
import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.ReadCursor;
import com.hypixel.hytale.protocol.io.VarInt;

import java.lang.foreign.MemorySegment;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class EntityStatRemoveModifierUpdate extends EntityStatUpdate {
   /**
    * Defaults to empty so a default-constructed instance still has a key to serialize.
    */
   @Nonnull
   public String key = "";

   public static final int NULLABLE_BIT_FIELD_SIZE = 0;
   /**
    * One byte for the predictable flag; with no nullable fields, no bit field comes before it.
    */
   public static final int FIXED_BLOCK_SIZE = NULLABLE_BIT_FIELD_SIZE + Byte.BYTES;
   public static final int VARIABLE_FIELD_COUNT = 1;
   public static final int VARIABLE_BLOCK_START = 1;
   public static final int MAX_SIZE = 16384006;

   public EntityStatRemoveModifierUpdate() {
   }

   public EntityStatRemoveModifierUpdate(boolean predictable, @Nonnull String key) {
      this.predictable = predictable;
      this.key = key;
   }

   public EntityStatRemoveModifierUpdate(@Nonnull EntityStatRemoveModifierUpdate other) {
      this.predictable = other.predictable;
      this.key = other.key;
   }

   /**
    * Covers only the single fixed byte. The sum is formed in long so a large base cannot overflow
    * int, and a negative base is rejected first.
    */
   public static void requireBounds(@Nonnull MemorySegment mem, int base) {
      if (base < 0) throw ProtocolException.invalidOffset("EntityStatRemoveModifierUpdate", base, (int) mem.byteSize());
      long needed = base + (long) FIXED_BLOCK_SIZE;
      if (needed > mem.byteSize())
         throw ProtocolException.bufferTooSmall("EntityStatRemoveModifierUpdate", (int) Math.min(needed, Integer.MAX_VALUE), (int) mem.byteSize());
   }

   public static boolean getPredictable(@Nonnull MemorySegment mem) {
      return getPredictable(mem, 0);
   }

   public static boolean getPredictable(@Nonnull MemorySegment mem, int base) {
      return mem.get(PacketIO.PROTO_BOOL, base + 0);
   }

   public static String getKey(@Nonnull MemorySegment mem) {
      return getKey(mem, 0);
   }

   /**
    * Reads the key at offset 1, directly after the flag byte.
    */
   public static String getKey(@Nonnull MemorySegment mem, int base) {
      return PacketIO.readVarString("Key", mem, base + VARIABLE_BLOCK_START, 4096000);
   }

   public static EntityStatRemoveModifierUpdate toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   public static EntityStatRemoveModifierUpdate toObject(@Nonnull MemorySegment mem, int base) {
      return toObject(mem, base, null);
   }

   public static EntityStatRemoveModifierUpdate toObject(@Nonnull MemorySegment mem, int base, @Nullable ReadCursor cur) {
      requireBounds(mem, base);
      int varBlockStart = base + VARIABLE_BLOCK_START;
      int varPos = 0;
      int keyPos = varBlockStart + varPos;
      // low 32 bits: string length, high 32 bits: length of the VarInt prefix
      long keyLenPacked = VarInt.getWithLength(mem, keyPos);
      String key = PacketIO.readVarString("Key", mem, keyPos, 0, 4096000, keyLenPacked);
      // Moves past both the prefix and the string bytes. A length of 5 with a one-byte prefix
      // gives varPos 6, so the cursor ends at base + 7.
      varPos += (int) keyLenPacked + (int) (keyLenPacked >>> 32);
      EntityStatRemoveModifierUpdate obj = new EntityStatRemoveModifierUpdate(
              mem.get(PacketIO.PROTO_BOOL, base + 0),
              key
      );
      // Skipped when no cursor is given; a caller reading several records in a row passes one to
      // learn where the next record starts.
      if (cur != null) cur.position = varBlockStart + varPos;
      return obj;
   }

   @Override
   public int serialize(@Nonnull MemorySegment mem, int base) {
      int pos = base;
      mem.set(PacketIO.PROTO_BOOL, pos + 0, this.predictable);
      // The key always starts at offset 1, right after the flag, matching where toObject reads it.
      pos = base + VARIABLE_BLOCK_START;
      pos += PacketIO.writeVarString(mem, pos, this.key, 4096000);
      // Returns the byte count from base: 1 for the flag plus what writeVarString reports.
      return pos - base;
   }

   @Override
   public int computeSize() {
      int size = VARIABLE_BLOCK_START;
      size += PacketIO.stringSize(this.key);
      return size;
   }

   /**
    * A field-by-field copy is a full copy here because the fields are a boolean and a String.
    */
   public EntityStatRemoveModifierUpdate clone() {
      EntityStatRemoveModifierUpdate copy = new EntityStatRemoveModifierUpdate();
      copy.predictable = this.predictable;
      copy.key = this.key;
      return copy;
   }

   public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof EntityStatRemoveModifierUpdate)) return false;
      EntityStatRemoveModifierUpdate other = (EntityStatRemoveModifierUpdate) o;
      // Uses the same two fields as hashCode, so equal instances hash alike.
      return this.predictable == other.predictable
              && Objects.equals(this.key, other.key);
   }

   @Override
   public int hashCode() {
      return Objects.hash(this.predictable, this.key);
   }
}
