/*
 * Describes a view model class on the wire: a name, an ordered map of property names to type
 * names, and an optional base class name. The header holds one null-bit byte and three 4-byte
 * offset slots at 1, 5 and 9, and the three fields follow in that order from byte 13. toObject
 * walks them in sequence, requiring every slot to match where the previous field ended, and
 * rejects malformed counts, oversized maps and duplicate keys. serialize writes the same sequence,
 * and computeSize must sum the same parts.
 */
package com.hypixel.hytale.protocol.packets.interface_;

import com.hypixel.hytale.protocol.io.PacketIO;
import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.ReadCursor;
import com.hypixel.hytale.protocol.io.VarInt;

import java.lang.foreign.MemorySegment;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A view model class the server-side UI may instantiate: its properties by name with their type
 * names, in declaration order, and the class it extends.
 */
public class ViewModelClassDefinition {
   public static final int NULLABLE_BIT_FIELD_SIZE = 1;
   /**
    * Only the null-bit byte is fixed; the 12 slot bytes extend the header to VARIABLE_BLOCK_START.
    */
   public static final int FIXED_BLOCK_SIZE = 1;
   public static final int VARIABLE_FIELD_COUNT = 3;
   public static final int VARIABLE_BLOCK_START = 13;
   public static final int MAX_SIZE = 1677721600;
   @Nonnull
   public String typeName = "";
   @Nonnull
   public Map<String, String> properties = new LinkedHashMap<>();
   @Nullable
   public String baseTypeName;

   public ViewModelClassDefinition() {
   }

   public ViewModelClassDefinition(@Nonnull String typeName, @Nonnull Map<String, String> properties, @Nullable String baseTypeName) {
      this.typeName = typeName;
      this.properties = properties;
      this.baseTypeName = baseTypeName;
   }

   public ViewModelClassDefinition(@Nonnull ViewModelClassDefinition other) {
      this.typeName = other.typeName;
      // Shares the other's properties map, so changes through either object show in both; clone
      // copies the map instead.
      this.properties = other.properties;
      this.baseTypeName = other.baseTypeName;
   }

   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("ViewModelClassDefinition", offset, (int)mem.byteSize());
      } else {
         // Checks only the 13-byte header; each string and the map count are checked as they are
         // read.
         long needed = offset + 13L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("ViewModelClassDefinition", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
         }
      }
   }

   public static boolean hasBaseTypeName(@Nonnull MemorySegment mem, int offset) {
      byte b = mem.get(PacketIO.PROTO_BYTE, offset + 0);
      return (b & 1) != 0;
   }

   /**
    * slotPosition is absolute. A slot must equal where the previous field ended, or -1 when its
    * field is absent.
    */
   private static void requireSlot(@Nonnull MemorySegment mem, int slotPosition, int expected, @Nonnull String fieldName) {
      int slot = mem.get(PacketIO.PROTO_INT, slotPosition);
      if (slot != expected) {
         throw ProtocolException.nonCanonicalLayout(fieldName, slot, expected);
      }
   }

   @Nonnull
   public static ViewModelClassDefinition toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static ViewModelClassDefinition toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static ViewModelClassDefinition toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      int varBase = offset + 13;
      int off = varBase;
      String typeNameValue;
      // typeName is always first, so its slot must be 0.
      requireSlot(mem, offset + 1, off - varBase, "TypeName");
      long typeNamePacked = VarInt.getWithLength(mem, off);
      typeNameValue = PacketIO.readVarString("TypeName", mem, off, 0, 4096000, typeNamePacked);
      off += (int)typeNamePacked + (int)(typeNamePacked >>> 32);

      Map<String, String> propertiesValue;
      // Properties start right after typeName; if typeName encodes to 4 bytes, this slot must hold
      // 4.
      requireSlot(mem, offset + 5, off - varBase, "Properties");
      long propertiesCount = VarInt.getWithLength(mem, off);
      // A packed result of -1 marks a count that could not be decoded.
      if (propertiesCount == -1L) {
         throw ProtocolException.invalidVarInt("Properties");
      }

      // The low 32 bits hold the entry count, and the high 32 bits hold the prefix's byte count,
      // which is added to off below.
      int propertiesLen = (int)propertiesCount;
      // serialize enforces the same 256-entry limit.
      if (propertiesLen > 256) {
         throw ProtocolException.dictionaryTooLarge("Properties", propertiesLen, 256);
      }

      off += (int)(propertiesCount >>> 32);
      // Every entry takes at least 2 bytes, so a count the buffer cannot hold fails before allocation.
      if (off + propertiesLen * 2L > mem.byteSize()) {
         throw ProtocolException.bufferTooSmall("Properties", (int)Math.min(off + propertiesLen * 2L, 2147483647L), (int)mem.byteSize());
      }

      propertiesValue = new LinkedHashMap<>(propertiesLen);
      for (int i = 0; i < propertiesLen; i++) {
         long keyPacked = VarInt.getWithLength(mem, off);
         String key = PacketIO.readVarString("Properties", mem, off, 0, 4096000, keyPacked);
         off += (int)keyPacked + (int)(keyPacked >>> 32);
         long valuePacked = VarInt.getWithLength(mem, off);
         String value = PacketIO.readVarString("Properties", mem, off, 0, 4096000, valuePacked);
         off += (int)valuePacked + (int)(valuePacked >>> 32);
         // put returns the earlier value for a repeated key, so a second occurrence fails the
         // whole read instead of silently replacing the first.
         if (propertiesValue.put(key, value) != null) {
            throw ProtocolException.duplicateKey("Properties", key);
         }
      }

      String baseTypeNameValue = null;
      if (hasBaseTypeName(mem, offset)) {
         // The base name follows the last property entry, so its slot equals the combined size of
         // typeName and the whole map.
         requireSlot(mem, offset + 9, off - varBase, "BaseTypeName");
         long baseTypeNamePacked = VarInt.getWithLength(mem, off);
         baseTypeNameValue = PacketIO.readVarString("BaseTypeName", mem, off, 0, 4096000, baseTypeNamePacked);
         off += (int)baseTypeNamePacked + (int)(baseTypeNamePacked >>> 32);
      } else {
         requireSlot(mem, offset + 9, -1, "BaseTypeName");
      }

      ViewModelClassDefinition result = new ViewModelClassDefinition();
      result.typeName = typeNameValue;
      result.properties = propertiesValue;
      result.baseTypeName = baseTypeNameValue;
      if (cursor != null) {
         cursor.position = off;
      }

      return result;
   }

   public int serialize(@Nonnull MemorySegment mem, int offset) {
      byte nullBits0 = 0;
      if (this.baseTypeName != null) {
         nullBits0 |= 1;
      }

      mem.set(PacketIO.PROTO_BYTE, offset + 0, nullBits0);
      int varOffset = offset + 13;
      mem.set(PacketIO.PROTO_INT, offset + 1, varOffset - offset - 13);
      varOffset += PacketIO.writeVarString(mem, varOffset, this.typeName, 4096000);

      mem.set(PacketIO.PROTO_INT, offset + 5, varOffset - offset - 13);
      // The limit is checked before the count is written, but typeName and the first two slots are
      // already in mem when it throws.
      if (this.properties.size() > 256) {
         throw ProtocolException.dictionaryTooLarge("Properties", this.properties.size(), 256);
      }

      // The count comes before the entries, each written as a key string then a value string, in
      // the map's iteration order.
      varOffset += VarInt.set(mem, varOffset, this.properties.size());
      for (Map.Entry<String, String> e : this.properties.entrySet()) {
         varOffset += PacketIO.writeVarString(mem, varOffset, e.getKey(), 4096000);
         varOffset += PacketIO.writeVarString(mem, varOffset, e.getValue(), 4096000);
      }

      if (this.baseTypeName != null) {
         mem.set(PacketIO.PROTO_INT, offset + 9, varOffset - offset - 13);
         varOffset += PacketIO.writeVarString(mem, varOffset, this.baseTypeName, 4096000);
      } else {
         // The -1 slot together with the clear null bit tells toObject the base name is absent.
         mem.set(PacketIO.PROTO_INT, offset + 9, -1);
      }

      return varOffset - offset;
   }

   public int computeSize() {
      int size = 13;
      size += PacketIO.stringSize(this.typeName);
      // Adds the count prefix, then each key and value string size, in the same order serialize
      // writes them.
      size += VarInt.size(this.properties.size());
      for (Map.Entry<String, String> e : this.properties.entrySet()) {
         size += PacketIO.stringSize(e.getKey()) + PacketIO.stringSize(e.getValue());
      }
      if (this.baseTypeName != null) {
         size += PacketIO.stringSize(this.baseTypeName);
      }

      return size;
   }

   @Override
   public ViewModelClassDefinition clone() {
      ViewModelClassDefinition copy = new ViewModelClassDefinition();
      copy.typeName = this.typeName;
      // Builds a new map with the same entries and order; the strings themselves are immutable and
      // shared.
      copy.properties = new LinkedHashMap<>(this.properties);
      copy.baseTypeName = this.baseTypeName;
      return copy;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof ViewModelClassDefinition other)) {
         return false;
      } else {
         return Objects.equals(this.typeName, other.typeName)
            && Objects.equals(this.properties, other.properties)
            && Objects.equals(this.baseTypeName, other.baseTypeName);
      }
   }

   @Override
   public int hashCode() {
      return Objects.hash(this.typeName, this.properties, this.baseTypeName);
   }
}
