/*
 * Carries a stat's initial float value, the inherited predictable flag and a map of named Modifier
 * entries, and converts them to and from a MemorySegment. The layout is byte 0 for predictable,
 * bytes 1 to 4 for a float that must be finite, then from byte 5 a varint entry count followed by
 * that many pairs of a varint-prefixed key string and a 6-byte Modifier. getModifiers and toObject
 * run the same decode loop: the first returns the map alone, and the second returns the whole
 * object and also advances a cursor. serialize and computeSize walk the map the same way and must
 * stay in step with the 6-byte Modifier width that the readers assume.
 */
package com.hypixel.hytale.protocol;

import com.hypixel.hytale.protocol.io.PacketIO;
import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.ReadCursor;
import com.hypixel.hytale.protocol.io.VarInt;

import java.lang.foreign.MemorySegment;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class EntityStatInitUpdate extends EntityStatUpdate {
   public static final int NULLABLE_BIT_FIELD_SIZE = 0;
   public static final int FIXED_BLOCK_SIZE = 5;
   public static final int VARIABLE_FIELD_COUNT = 1;
   public static final int VARIABLE_BLOCK_START = 5;
   public static final int MAX_SIZE = 1677721600;
   /**
    * Rejected by serialize and by the readers through requireFinite when it is NaN or infinite.
    */
   public float value;
   /**
    * Must not be null, since serialize and computeSize call size and entrySet on it
    * unconditionally; an empty map encodes as just the count.
    */
   @Nonnull
   public Map<String, Modifier> modifiers = new HashMap<>();

   public EntityStatInitUpdate() {
   }

   public EntityStatInitUpdate(boolean predictable, float value, @Nonnull Map<String, Modifier> modifiers) {
      this.predictable = predictable;
      this.value = value;
      this.modifiers = modifiers;
   }

   /**
    * Shares the other object's modifiers map rather than copying it, so edits made through either
    * object show in both; clone builds a new map instead.
    */
   public EntityStatInitUpdate(@Nonnull EntityStatInitUpdate other) {
      this.predictable = other.predictable;
      this.value = other.value;
      this.modifiers = other.modifiers;
   }

   /**
    * Checks only the 5-byte fixed block; the modifier map is bounds-checked later, inside the
    * decode loop.
    */
   public static void requireBounds(MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("EntityStatInitUpdate", offset, (int)mem.byteSize());
      } else {
         long needed = offset + 5L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("EntityStatInitUpdate", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
         }
      }
   }

   public static boolean getPredictable(MemorySegment mem) {
      return getPredictable(mem, 0);
   }

   public static boolean getPredictable(MemorySegment mem, int offset) {
      return mem.get(PacketIO.PROTO_BOOL, offset + 0);
   }

   public static float getValue(MemorySegment mem) {
      return getValue(mem, 0);
   }

   public static float getValue(MemorySegment mem, int offset) {
      // Throws instead of returning a non-finite float read from the buffer.
      return PacketIO.requireFinite(mem.get(PacketIO.PROTO_FLOAT, offset + 1), "Value");
   }

   public static Map<String, Modifier> getModifiers(MemorySegment mem) {
      return getModifiers(mem, 0);
   }

   public static Map<String, Modifier> getModifiers(MemorySegment mem, int offset) {
      int off = offset + 5;
      // A value of -1 marks a varint that could not be decoded; otherwise the low 32 bits are the
      // entry count and the high 32 bits are the prefix width.
      long packed = VarInt.getWithLength(mem, off);
      if (packed == -1L) {
         throw ProtocolException.invalidVarInt("Modifiers");
      } else {
         int len = (int)packed;
         if (len > 4096000) {
            throw ProtocolException.dictionaryTooLarge("Modifiers", len, 4096000);
         } else {
            off += (int)(packed >>> 32);
            // Each entry needs at least 7 bytes, one for the key's length prefix and six for the
            // Modifier, so a count the buffer cannot hold fails before any allocation. For
            // example, 3 entries after a 1-byte count at offset 0 need 6 + 21 = 27 bytes.
            if (off + len * 7L > mem.byteSize()) {
               throw ProtocolException.bufferTooSmall(
                  "Modifiers", (int)Math.min(off + len * 7L, 2147483647L), (int)mem.byteSize()
               );
            } else {
               Map<String, Modifier> data = new HashMap<>(len);

               for (int i = 0; i < len; i++) {
                  long keyPacked = VarInt.getWithLength(mem, off);
                  String key = PacketIO.readVarString("key", mem, off, 0, 4096000, keyPacked);
                  // Skips the key's prefix and content, after which Modifier.toObject reads at the
                  // fixed 6-byte width.
                  off += (int)keyPacked + (int)(keyPacked >>> 32);
                  Modifier value = Modifier.toObject(mem, off);
                  off += 6;
                  // A repeated key fails the decode rather than letting the later entry overwrite
                  // the earlier one.
                  if (data.put(key, value) != null) {
                     throw ProtocolException.duplicateKey("Modifiers", key);
                  }
               }

               return data;
            }
         }
      }
   }

   public static EntityStatInitUpdate toObject(MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   public static EntityStatInitUpdate toObject(MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   /**
    * Runs the same checks and loop as getModifiers, then reads the fixed fields and sets the
    * cursor to the first byte after the last modifier.
    */
   public static EntityStatInitUpdate toObject(MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      int varBase = offset + 5;
      int varPos = 0;
      int off = varBase + varPos;
      long packed = VarInt.getWithLength(mem, off);
      if (packed == -1L) {
         throw ProtocolException.invalidVarInt("Modifiers");
      } else {
         int len = (int)packed;
         if (len > 4096000) {
            throw ProtocolException.dictionaryTooLarge("Modifiers", len, 4096000);
         } else {
            off += (int)(packed >>> 32);
            if (off + len * 7L > mem.byteSize()) {
               throw ProtocolException.bufferTooSmall(
                  "Modifiers", (int)Math.min(off + len * 7L, 2147483647L), (int)mem.byteSize()
               );
            } else {
               Map<String, Modifier> modifiers = new HashMap<>(len);

               for (int i = 0; i < len; i++) {
                  long keyPacked = VarInt.getWithLength(mem, off);
                  String key = PacketIO.readVarString("key", mem, off, 0, 4096000, keyPacked);
                  off += (int)keyPacked + (int)(keyPacked >>> 32);
                  Modifier value = Modifier.toObject(mem, off);
                  off += 6;
                  if (modifiers.put(key, value) != null) {
                     throw ProtocolException.duplicateKey("Modifiers", key);
                  }
               }

               // varPos becomes the byte length of the whole count-plus-entries block.
               varPos = off - varBase;
               EntityStatInitUpdate result = new EntityStatInitUpdate(
                  mem.get(PacketIO.PROTO_BOOL, offset + 0),
                  PacketIO.requireFinite(mem.get(PacketIO.PROTO_FLOAT, offset + 1), "Value"),
                  modifiers
               );
               if (cursor != null) {
                  cursor.position = varBase + varPos;
               }

               return result;
            }
         }
      }
   }

   /**
    * Validates value before writing it and checks the count limit, then writes the count and the
    * entries in the map's iteration order. Returns the total bytes written, which is 5 plus the
    * map block.
    */
   @Override
   public int serialize(@Nonnull MemorySegment mem, int offset) {
      mem.set(PacketIO.PROTO_BOOL, offset + 0, this.predictable);
      PacketIO.requireFinite(this.value, "Value");
      mem.set(PacketIO.PROTO_FLOAT, offset + 1, this.value);
      int varOffset = offset + 5;
      if (this.modifiers.size() > 4096000) {
         throw ProtocolException.dictionaryTooLarge("Modifiers", this.modifiers.size(), 4096000);
      } else {
         varOffset += VarInt.set(mem, varOffset, this.modifiers.size());

         for (Map.Entry<String, Modifier> e : this.modifiers.entrySet()) {
            varOffset += PacketIO.writeVarString(mem, varOffset, e.getKey(), 4096000);
            // Each Modifier reports its own written length, while the readers assume that length
            // is always 6.
            varOffset += e.getValue().serialize(mem, varOffset);
         }

         return varOffset - offset;
      }
   }

   /**
    * Mirrors serialize: 5 fixed bytes, the count's varint size, and for each entry the key's
    * string size plus 6. With a 1-byte count and keys sized 3 and 4, this gives 5 + 1 + 9 + 10 =
    * 25.
    */
   @Override
   public int computeSize() {
      int size = 5;
      int modifiersSize = 0;

      for (Map.Entry<String, Modifier> kvp : this.modifiers.entrySet()) {
         modifiersSize += PacketIO.stringSize(kvp.getKey()) + 6;
      }

      size += VarInt.size(this.modifiers.size()) + modifiersSize;
      return size;
   }

   /**
    * Unlike the copy constructor, this builds a fresh map and clones each Modifier, so the copy's
    * map can be changed on its own.
    */
   @Override
   public EntityStatInitUpdate clone() {
      EntityStatInitUpdate copy = new EntityStatInitUpdate();
      copy.predictable = this.predictable;
      copy.value = this.value;
      Map<String, Modifier> m = new HashMap<>();

      for (Map.Entry<String, Modifier> e : this.modifiers.entrySet()) {
         m.put(e.getKey(), e.getValue().clone());
      }

      copy.modifiers = m;
      return copy;
   }

   /**
    * Compares predictable, compares value with ==, and compares the maps by content; hashCode uses
    * the same three fields.
    */
   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof EntityStatInitUpdate other)) {
         return false;
      } else {
         return this.predictable != other.predictable
            ? false
            : this.value == other.value && Objects.equals(this.modifiers, other.modifiers);
      }
   }

   @Override
   public int hashCode() {
      return Objects.hash(this.predictable, this.value, this.modifiers);
   }
}
