/*
 * Encodes a command that carries a path string, an int index and a value. It uses a 12-byte
 * header, with the index at 0 and offset slots for path and value at 4 and 8, followed by the path
 * and the type-tagged value. Both variable fields are required, so neither slot is ever -1.
 * toObject reads path then value, checking each slot against the running position, then takes the
 * index from the header and builds the result. serialize writes the same layout and computeSize
 * adds the same parts.
 */
package com.hypixel.hytale.protocol.packets.interface_;

import com.hypixel.hytale.protocol.io.PacketIO;
import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.ReadCursor;
import com.hypixel.hytale.protocol.io.VarInt;

import java.lang.foreign.MemorySegment;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * UI command: Inserts a value into the collection at a property path, at index.
 */
public class InsertCollectionItemServersideUICommand extends ServersideUICommand {
   public static final int NULLABLE_BIT_FIELD_SIZE = 0;
   public static final int FIXED_BLOCK_SIZE = 4;
   public static final int VARIABLE_FIELD_COUNT = 2;
   /**
    * The variable area begins after the 4-byte index and the two 4-byte slots; slot values count
    * from here.
    */
   public static final int VARIABLE_BLOCK_START = 12;
   public static final int MAX_SIZE = 1677721600;
   @Nonnull
   public String path = "";
   /**
    * Written and read as a raw 4-byte int, with no range check in this class.
    */
   public int index;
   @Nonnull
   public UIDataValue value;

   public InsertCollectionItemServersideUICommand() {
   }

   public InsertCollectionItemServersideUICommand(@Nonnull String path, int index, @Nonnull UIDataValue value) {
      this.path = path;
      this.index = index;
      this.value = value;
   }

   /**
    * Shares value with other; clone gives an independent copy of it.
    */
   public InsertCollectionItemServersideUICommand(@Nonnull InsertCollectionItemServersideUICommand other) {
      this.path = other.path;
      this.index = other.index;
      this.value = other.value;
   }

   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("InsertCollectionItemServersideUICommand", offset, (int)mem.byteSize());
      } else {
         // Covers the 12-byte header only.
         long needed = offset + 12L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("InsertCollectionItemServersideUICommand", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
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
   public static InsertCollectionItemServersideUICommand toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static InsertCollectionItemServersideUICommand toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static InsertCollectionItemServersideUICommand toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      int varBase = offset + 12;
      int off = varBase;
      // UIDataValue reports its end only through a cursor, so one is made when the caller supplies
      // none.
      ReadCursor walkCursor = cursor != null ? cursor : new ReadCursor();
      String pathValue;
      // The path is first in the variable area, so its slot must read 0.
      requireSlot(mem, offset + 4, off - varBase, "Path");
      long pathPacked = VarInt.getWithLength(mem, off);
      pathValue = PacketIO.readVarString("Path", mem, off, 0, 4096000, pathPacked);
      off += (int)pathPacked + (int)(pathPacked >>> 32);

      UIDataValue valueValue;
      // Example: if the path took 5 bytes including its prefix, this slot must read 5.
      requireSlot(mem, offset + 8, off - varBase, "Value");
      valueValue = UIDataValue.toObject(mem, off, walkCursor);
      // Where the value ends is known only from walkCursor after the read.
      off = walkCursor.position;

      InsertCollectionItemServersideUICommand result = new InsertCollectionItemServersideUICommand();
      // The index sits at byte 0 of the header, independent of the variable area.
      result.index = mem.get(PacketIO.PROTO_INT, offset + 0);
      result.path = pathValue;
      result.value = valueValue;
      if (cursor != null) {
         cursor.position = off;
      }

      return result;
   }

   @Override
   public int serialize(@Nonnull MemorySegment mem, int offset) {
      mem.set(PacketIO.PROTO_INT, offset + 0, this.index);
      int varOffset = offset + 12;
      // Always 0, because the path comes first.
      mem.set(PacketIO.PROTO_INT, offset + 4, varOffset - offset - 12);
      varOffset += PacketIO.writeVarString(mem, varOffset, this.path, 4096000);

      // The value starts after the whole path, its prefix included.
      mem.set(PacketIO.PROTO_INT, offset + 8, varOffset - offset - 12);
      varOffset += this.value.serializeWithTypeId(mem, varOffset);

      return varOffset - offset;
   }

   @Override
   public int computeSize() {
      // The 12 header bytes come first, then the path and the tagged value as serialize writes
      // them.
      int size = 12;
      size += PacketIO.stringSize(this.path);
      size += this.value.computeSizeWithTypeId();

      return size;
   }

   @Override
   public InsertCollectionItemServersideUICommand clone() {
      InsertCollectionItemServersideUICommand copy = new InsertCollectionItemServersideUICommand();
      copy.path = this.path;
      copy.index = this.index;
      // value is cloned, while path, a String, is shared.
      copy.value = this.value.clone();
      return copy;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof InsertCollectionItemServersideUICommand other)) {
         return false;
      } else {
         // Objects.equals also handles a null value, as left by the no-argument constructor.
         return Objects.equals(this.path, other.path)
            && this.index == other.index
            && Objects.equals(this.value, other.value);
      }
   }

   @Override
   public int hashCode() {
      return Objects.hash(this.path, this.index, this.value);
   }
}
