/*
 * Sends two arrays of definitions to the client in one packet, class definitions first and then
 * enum definitions. The body begins with two 4-byte offset slots, then each array as a count
 * prefix followed by its entries back to back, each entry encoded by its own type. toObject reads
 * the arrays in that order and checks each slot against the running position. It caps each count
 * at 10000 and checks the buffer before allocating, then passes every entry reader its start and
 * gets the next start back through a shared cursor. serialize and computeSize follow the same
 * order; clone copies entries deeply, while the copy constructor shares the arrays.
 */
package com.hypixel.hytale.protocol.packets.interface_;

import com.hypixel.hytale.protocol.NetworkChannel;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.ToClientPacket;
import com.hypixel.hytale.protocol.io.PacketIO;
import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.ReadCursor;
import com.hypixel.hytale.protocol.io.VarInt;

import java.lang.foreign.MemorySegment;
import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Registers view model classes and enums with the client.
 */
public class InitViewModelTypes implements Packet, ToClientPacket {
   public static final int PACKET_ID = 238;
   public static final boolean IS_COMPRESSED = false;
   public static final int NULLABLE_BIT_FIELD_SIZE = 0;
   public static final int FIXED_BLOCK_SIZE = 0;
   public static final int VARIABLE_FIELD_COUNT = 2;
   /**
    * The two slots take 8 bytes, so the variable area starts here and slot values count from this
    * point.
    */
   public static final int VARIABLE_BLOCK_START = 8;
   public static final int MAX_SIZE = 1677721600;
   @Nonnull
   public ViewModelClassDefinition[] typeDefinitions = new ViewModelClassDefinition[0];
   @Nonnull
   public ViewModelEnumDefinition[] enumDefinitions = new ViewModelEnumDefinition[0];

   @Override
   public int getId() {
      return PACKET_ID;
   }

   @Nonnull
   @Override
   public NetworkChannel getChannel() {
      return NetworkChannel.Default;
   }

   public InitViewModelTypes() {
   }

   public InitViewModelTypes(@Nonnull ViewModelClassDefinition[] typeDefinitions, @Nonnull ViewModelEnumDefinition[] enumDefinitions) {
      this.typeDefinitions = typeDefinitions;
      this.enumDefinitions = enumDefinitions;
   }

   /**
    * Shares both arrays with other, so changing an element through one packet changes it for both.
    */
   public InitViewModelTypes(@Nonnull InitViewModelTypes other) {
      this.typeDefinitions = other.typeDefinitions;
      this.enumDefinitions = other.enumDefinitions;
   }

   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("InitViewModelTypes", offset, (int)mem.byteSize());
      } else {
         // Only the 8 slot bytes are checked here; the arrays are checked as they are read.
         long needed = offset + 8L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("InitViewModelTypes", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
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
   public static InitViewModelTypes toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static InitViewModelTypes toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static InitViewModelTypes toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      int varBase = offset + 8;
      int off = varBase;
      // The entry readers report their end through a cursor, so one is made when the caller gives
      // none; the same cursor is reused for every entry.
      ReadCursor walkCursor = cursor != null ? cursor : new ReadCursor();
      ViewModelClassDefinition[] typeDefinitionsValue;
      // The class array always starts the variable area, so its slot must be 0.
      requireSlot(mem, offset + 0, off - varBase, "TypeDefinitions");
      long typeDefinitionsCount = VarInt.getWithLength(mem, off);
      // -1 signals an unreadable count prefix, and it is checked before the low 32 bits are taken
      // as the count.
      if (typeDefinitionsCount == -1L) {
         throw ProtocolException.invalidVarInt("TypeDefinitions");
      }

      // The low 32 bits are the entry count; the high 32 bits, added to off below, are the prefix
      // length.
      int typeDefinitionsLen = (int)typeDefinitionsCount;
      if (typeDefinitionsLen > 10000) {
         throw ProtocolException.arrayTooLong("TypeDefinitions", typeDefinitionsLen, 10000);
      }

      // off now points at the first class entry.
      off += (int)(typeDefinitionsCount >>> 32);
      // Every entry takes at least 15 bytes, so a count the buffer cannot hold fails before allocation.
      if (off + typeDefinitionsLen * 15L > mem.byteSize()) {
         throw ProtocolException.bufferTooSmall("TypeDefinitions", (int)Math.min(off + typeDefinitionsLen * 15L, 2147483647L), (int)mem.byteSize());
      }

      typeDefinitionsValue = new ViewModelClassDefinition[typeDefinitionsLen];
      for (int i = 0; i < typeDefinitionsLen; i++) {
         // Each entry starts where the previous one ended, as walkCursor reports.
         ViewModelClassDefinition item = ViewModelClassDefinition.toObject(mem, off, walkCursor);
         off = walkCursor.position;
         typeDefinitionsValue[i] = item;
      }

      ViewModelEnumDefinition[] enumDefinitionsValue;
      // The enum array must start right after the last class entry. Example: if the class array
      // took 40 bytes including its count prefix, this slot must read 40.
      requireSlot(mem, offset + 4, off - varBase, "EnumDefinitions");
      long enumDefinitionsCount = VarInt.getWithLength(mem, off);
      if (enumDefinitionsCount == -1L) {
         throw ProtocolException.invalidVarInt("EnumDefinitions");
      }

      int enumDefinitionsLen = (int)enumDefinitionsCount;
      if (enumDefinitionsLen > 10000) {
         throw ProtocolException.arrayTooLong("EnumDefinitions", enumDefinitionsLen, 10000);
      }

      off += (int)(enumDefinitionsCount >>> 32);
      // Every entry takes at least 10 bytes, so a count the buffer cannot hold fails before allocation.
      if (off + enumDefinitionsLen * 10L > mem.byteSize()) {
         throw ProtocolException.bufferTooSmall("EnumDefinitions", (int)Math.min(off + enumDefinitionsLen * 10L, 2147483647L), (int)mem.byteSize());
      }

      enumDefinitionsValue = new ViewModelEnumDefinition[enumDefinitionsLen];
      for (int i = 0; i < enumDefinitionsLen; i++) {
         ViewModelEnumDefinition item = ViewModelEnumDefinition.toObject(mem, off, walkCursor);
         off = walkCursor.position;
         enumDefinitionsValue[i] = item;
      }

      // Both arrays are assigned only after both were fully read, so a failure never yields a
      // partly filled packet.
      InitViewModelTypes result = new InitViewModelTypes();
      result.typeDefinitions = typeDefinitionsValue;
      result.enumDefinitions = enumDefinitionsValue;
      if (cursor != null) {
         cursor.position = off;
      }

      return result;
   }

   @Override
   public int serialize(@Nonnull MemorySegment mem, int offset) {
      int varOffset = offset + 8;
      // Always 0, since the class array comes first.
      mem.set(PacketIO.PROTO_INT, offset + 0, varOffset - offset - 8);
      // The length is checked before any of the array is written. The limit matches the reader's
      // 10000 cap, so no written count fails that cap.
      if (this.typeDefinitions.length > 10000) {
         throw ProtocolException.arrayTooLong("TypeDefinitions", this.typeDefinitions.length, 10000);
      }

      varOffset += VarInt.set(mem, varOffset, this.typeDefinitions.length);
      for (ViewModelClassDefinition item : this.typeDefinitions) {
         varOffset += item.serialize(mem, varOffset);
      }

      // The enum slot equals the class array's full size, count prefix included.
      mem.set(PacketIO.PROTO_INT, offset + 4, varOffset - offset - 8);
      if (this.enumDefinitions.length > 10000) {
         throw ProtocolException.arrayTooLong("EnumDefinitions", this.enumDefinitions.length, 10000);
      }

      varOffset += VarInt.set(mem, varOffset, this.enumDefinitions.length);
      for (ViewModelEnumDefinition item : this.enumDefinitions) {
         varOffset += item.serialize(mem, varOffset);
      }

      // Returns the total bytes written, the two slots included.
      return varOffset - offset;
   }

   @Override
   public int computeSize() {
      int size = 8;
      // The count prefix's size depends on the count's value, so it is computed rather than fixed.
      size += VarInt.size(this.typeDefinitions.length);
      for (ViewModelClassDefinition item : this.typeDefinitions) {
         size += item.computeSize();
      }
      size += VarInt.size(this.enumDefinitions.length);
      for (ViewModelEnumDefinition item : this.enumDefinitions) {
         size += item.computeSize();
      }

      return size;
   }

   @Override
   public InitViewModelTypes clone() {
      InitViewModelTypes copy = new InitViewModelTypes();
      // Each entry is cloned, so the copy shares neither arrays nor entries with this object.
      copy.typeDefinitions = Arrays.stream(this.typeDefinitions).map(item -> item.clone()).toArray(ViewModelClassDefinition[]::new);
      copy.enumDefinitions = Arrays.stream(this.enumDefinitions).map(item -> item.clone()).toArray(ViewModelEnumDefinition[]::new);
      return copy;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof InitViewModelTypes other)) {
         return false;
      } else {
         // Arrays.equals compares entries with their own equals, so packets with equal entries in
         // the same order are equal.
         return Arrays.equals(this.typeDefinitions, other.typeDefinitions)
            && Arrays.equals(this.enumDefinitions, other.enumDefinitions);
      }
   }

   @Override
   public int hashCode() {
      // Combines the two array hashes in field order, consistent with equals.
      int result = 1;
      result = 31 * result + Arrays.hashCode(this.typeDefinitions);
      result = 31 * result + Arrays.hashCode(this.enumDefinitions);
      return result;
   }
}
