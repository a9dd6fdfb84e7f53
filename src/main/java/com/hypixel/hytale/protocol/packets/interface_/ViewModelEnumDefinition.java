/*
 * Decodes and encodes a named list of strings. The layout is an 8-byte header of two int offset
 * slots, followed by the strings themselves. toObject checks that the header fits, then reads
 * TypeName and then Values, using requireSlot to check that each slot holds exactly where the
 * previous field ended, counted from the end of the header. serialize writes the same layout in
 * the same order, and computeSize adds up the same parts, so for one state both give the same byte
 * count. clone, equals and hashCode treat the array by its contents.
 */
package com.hypixel.hytale.protocol.packets.interface_;

import com.hypixel.hytale.protocol.io.PacketIO;
import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.ReadCursor;
import com.hypixel.hytale.protocol.io.VarInt;

import java.lang.foreign.MemorySegment;
import java.util.Arrays;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A view model enum: its member names in ordinal order.
 */
public class ViewModelEnumDefinition {
   public static final int NULLABLE_BIT_FIELD_SIZE = 0;
   public static final int FIXED_BLOCK_SIZE = 0;
   /**
    * TypeName and Values each have a four-byte slot, and those slots are the eight bytes before
    * VARIABLE_BLOCK_START.
    */
   public static final int VARIABLE_FIELD_COUNT = 2;
   public static final int VARIABLE_BLOCK_START = 8;
   public static final int MAX_SIZE = 1677721600;
   @Nonnull
   public String typeName = "";
   @Nonnull
   public String[] values = new String[0];

   public ViewModelEnumDefinition() {
   }

   public ViewModelEnumDefinition(@Nonnull String typeName, @Nonnull String[] values) {
      this.typeName = typeName;
      this.values = values;
   }

   /**
    * Shares other's values array rather than copying it, so replacing an element shows in both
    * objects; clone makes a separate array.
    */
   public ViewModelEnumDefinition(@Nonnull ViewModelEnumDefinition other) {
      this.typeName = other.typeName;
      this.values = other.values;
   }

   /**
    * Only the 8 header bytes are checked here; the values count is checked against the buffer
    * further on.
    */
   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("ViewModelEnumDefinition", offset, (int)mem.byteSize());
      } else {
         long needed = offset + 8L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("ViewModelEnumDefinition", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
         }
      }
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
   public static ViewModelEnumDefinition toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static ViewModelEnumDefinition toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static ViewModelEnumDefinition toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      // Slot values are relative to varBase, so TypeName, which always comes first, must have slot
      // 0.
      int varBase = offset + 8;
      int off = varBase;
      String typeNameValue;
      requireSlot(mem, offset + 0, off - varBase, "TypeName");
      // The packed long holds the decoded value in its low 32 bits and the prefix's byte count in
      // its high 32 bits, as the offset steps below take them apart.
      long typeNamePacked = VarInt.getWithLength(mem, off);
      typeNameValue = PacketIO.readVarString("TypeName", mem, off, 0, 4096000, typeNamePacked);
      // Steps past the prefix and the string bytes: a 3-byte name with a 1-byte prefix moves off
      // by 4, so the Values slot must then read 4.
      off += (int)typeNamePacked + (int)(typeNamePacked >>> 32);

      String[] valuesValue;
      requireSlot(mem, offset + 4, off - varBase, "Values");
      long valuesCount = VarInt.getWithLength(mem, off);
      // -1 is rejected as an undecodable prefix before its low half can be used as a count.
      if (valuesCount == -1L) {
         throw ProtocolException.invalidVarInt("Values");
      }

      int valuesLen = (int)valuesCount;
      if (valuesLen > 1024) {
         throw ProtocolException.arrayTooLong("Values", valuesLen, 1024);
      }

      off += (int)(valuesCount >>> 32);
      // Every entry takes at least 1 byte, so a count the buffer cannot hold fails before allocation.
      if (off + (long)valuesLen > mem.byteSize()) {
         throw ProtocolException.bufferTooSmall("Values", (int)Math.min(off + (long)valuesLen, 2147483647L), (int)mem.byteSize());
      }

      valuesValue = new String[valuesLen];
      for (int i = 0; i < valuesLen; i++) {
         long itemPacked = VarInt.getWithLength(mem, off);
         String item = PacketIO.readVarString("Values", mem, off, 0, 4096000, itemPacked);
         off += (int)itemPacked + (int)(itemPacked >>> 32);
         valuesValue[i] = item;
      }

      ViewModelEnumDefinition result = new ViewModelEnumDefinition();
      result.typeName = typeNameValue;
      result.values = valuesValue;
      if (cursor != null) {
         cursor.position = off;
      }

      return result;
   }

   public int serialize(@Nonnull MemorySegment mem, int offset) {
      int varOffset = offset + 8;
      // Always writes 0, which is the slot toObject requires for TypeName.
      mem.set(PacketIO.PROTO_INT, offset + 0, varOffset - offset - 8);
      varOffset += PacketIO.writeVarString(mem, varOffset, this.typeName, 4096000);

      // Records how many bytes TypeName took, which is the slot toObject checks for Values.
      mem.set(PacketIO.PROTO_INT, offset + 4, varOffset - offset - 8);
      // Rejects more than 1024 entries, the same limit toObject applies.
      if (this.values.length > 1024) {
         throw ProtocolException.arrayTooLong("Values", this.values.length, 1024);
      }

      varOffset += VarInt.set(mem, varOffset, this.values.length);
      for (String item : this.values) {
         varOffset += PacketIO.writeVarString(mem, varOffset, item, 4096000);
      }

      // Example: a 3-byte name with a 1-byte prefix, a 1-byte count of 2 and the strings "a" and
      // "b" at 2 bytes each give 8 + 4 + 1 + 4 = 17.
      return varOffset - offset;
   }

   /**
    * Adds up the same parts as serialize, so a change to the layout in one needs the same change
    * in the other.
    */
   public int computeSize() {
      int size = 8;
      size += PacketIO.stringSize(this.typeName);
      size += VarInt.size(this.values.length);
      for (String item : this.values) {
         size += PacketIO.stringSize(item);
      }

      return size;
   }

   @Override
   public ViewModelEnumDefinition clone() {
      ViewModelEnumDefinition copy = new ViewModelEnumDefinition();
      copy.typeName = this.typeName;
      // Copies the array so the clone's entries can be replaced independently; the strings
      // themselves are shared.
      copy.values = Arrays.copyOf(this.values, this.values.length);
      return copy;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof ViewModelEnumDefinition other)) {
         return false;
      } else {
         return Objects.equals(this.typeName, other.typeName)
            && Arrays.equals(this.values, other.values);
      }
   }

   @Override
   public int hashCode() {
      int result = 1;
      result = 31 * result + Objects.hashCode(this.typeName);
      result = 31 * result + Arrays.hashCode(this.values);
      return result;
   }
}
