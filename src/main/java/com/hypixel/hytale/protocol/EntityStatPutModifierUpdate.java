/*
 * Encodes and decodes an entity stat update that carries a string key and a Modifier, using a
 * seven-byte fixed block followed by one variable field. Byte 0 holds the inherited predictable
 * flag, the Modifier is written starting at byte 1, and the key starts at byte 7 as a
 * VarInt-prefixed string read and written with a limit of 4096000. The static getters read single
 * fields straight from a segment without building an object. toObject decodes the whole record and
 * can advance a shared ReadCursor, while serialize and computeSize write and size the same layout.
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

public class EntityStatPutModifierUpdate extends EntityStatUpdate {
   /**
    * Defaults to empty so a default-constructed instance still has a key to write into the
    * variable block.
    */
   @Nonnull
   public String key = "";
   @Nonnull
   public Modifier modifier = new Modifier();

   public static final int NULLABLE_BIT_FIELD_SIZE = 0;
   /**
    * The fixed part covers offsets 0 to 6: the predictable byte, then the bytes before the
    * variable block where serialize writes the Modifier.
    */
   public static final int FIXED_BLOCK_SIZE = 7;
   public static final int VARIABLE_FIELD_COUNT = 1;
   public static final int VARIABLE_BLOCK_START = 7;
   public static final int MAX_SIZE = 16384012;

   public EntityStatPutModifierUpdate() {
   }

   public EntityStatPutModifierUpdate(boolean predictable, @Nonnull String key, @Nonnull Modifier modifier) {
      this.predictable = predictable;
      this.key = key;
      this.modifier = modifier;
   }

   /**
    * Assigns fields by reference, so the new instance shares the same Modifier object, unlike
    * clone, which calls modifier.clone().
    */
   public EntityStatPutModifierUpdate(@Nonnull EntityStatPutModifierUpdate other) {
      this.predictable = other.predictable;
      this.key = other.key;
      this.modifier = other.modifier;
   }

   /**
    * Checks only that the fixed block fits. The sum is taken in long so a base near
    * Integer.MAX_VALUE cannot wrap negative, and the reported size is clamped back into int range.
    */
   public static void requireBounds(@Nonnull MemorySegment mem, int base) {
      if (base < 0) throw ProtocolException.invalidOffset("EntityStatPutModifierUpdate", base, (int) mem.byteSize());
      long needed = base + (long) FIXED_BLOCK_SIZE;
      if (needed > mem.byteSize())
         throw ProtocolException.bufferTooSmall("EntityStatPutModifierUpdate", (int) Math.min(needed, Integer.MAX_VALUE), (int) mem.byteSize());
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
    * The key is the only variable field, so it sits directly at VARIABLE_BLOCK_START with no
    * offset table to consult.
    */
   public static String getKey(@Nonnull MemorySegment mem, int base) {
      return PacketIO.readVarString("Key", mem, base + VARIABLE_BLOCK_START, 4096000);
   }

   @Nonnull
   public static Modifier getModifier(@Nonnull MemorySegment mem) {
      return getModifier(mem, 0);
   }

   @Nonnull
   public static Modifier getModifier(@Nonnull MemorySegment mem, int base) {
      return Modifier.toObject(mem, base + 1);
   }

   public static EntityStatPutModifierUpdate toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   public static EntityStatPutModifierUpdate toObject(@Nonnull MemorySegment mem, int base) {
      return toObject(mem, base, null);
   }

   /**
    * The key is read first because its VarInt prefix and length decide where the record ends; the
    * flag and the Modifier come from fixed offsets.
    */
   public static EntityStatPutModifierUpdate toObject(@Nonnull MemorySegment mem, int base, @Nullable ReadCursor cur) {
      requireBounds(mem, base);
      int varBlockStart = base + VARIABLE_BLOCK_START;
      int varPos = 0;
      int keyPos = varBlockStart + varPos;
      // low 32 bits: string length, high 32 bits: length of the VarInt prefix
      long keyLenPacked = VarInt.getWithLength(mem, keyPos);
      String key = PacketIO.readVarString("Key", mem, keyPos, 0, 4096000, keyLenPacked);
      // Skips both the prefix and the string bytes. For a packed value with length 3 and prefix
      // length 1, varPos becomes 4 and the cursor ends at base + 11.
      varPos += (int) keyLenPacked + (int) (keyLenPacked >>> 32);
      EntityStatPutModifierUpdate obj = new EntityStatPutModifierUpdate(
              mem.get(PacketIO.PROTO_BOOL, base + 0),
              key,
              Modifier.toObject(mem, base + 1)
      );
      // Leaves the cursor just past the key, so a caller decoding a sequence can continue from
      // there.
      if (cur != null) cur.position = varBlockStart + varPos;
      return obj;
   }

   @Override
   public int serialize(@Nonnull MemorySegment mem, int base) {
      int pos = base;
      mem.set(PacketIO.PROTO_BOOL, pos + 0, this.predictable);
      this.modifier.serialize(mem, pos + 1);
      // Jumps to offset 7 whatever the Modifier wrote, keeping the key where toObject and getKey
      // expect it.
      pos = base + VARIABLE_BLOCK_START;
      pos += PacketIO.writeVarString(mem, pos, this.key, 4096000);
      // Returns the byte count from base, which is 7 plus what writeVarString reports for the key.
      return pos - base;
   }

   @Override
   public int computeSize() {
      // The Modifier adds nothing here because it lives inside the fixed block; only the key
      // varies in size.
      int size = VARIABLE_BLOCK_START;
      size += PacketIO.stringSize(this.key);
      return size;
   }

   public EntityStatPutModifierUpdate clone() {
      EntityStatPutModifierUpdate copy = new EntityStatPutModifierUpdate();
      copy.predictable = this.predictable;
      copy.key = this.key;
      copy.modifier = this.modifier.clone();
      return copy;
   }

   public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof EntityStatPutModifierUpdate)) return false;
      EntityStatPutModifierUpdate other = (EntityStatPutModifierUpdate) o;
      // Compares the same three fields that hashCode combines, so equal instances hash alike.
      return this.predictable == other.predictable
              && Objects.equals(this.key, other.key)
              && Objects.equals(this.modifier, other.modifier);
   }

   @Override
   public int hashCode() {
      return Objects.hash(this.predictable, this.key, this.modifier);
   }
}
