/*
 * A ServersideUICommand subtype that carries a property path string and an int index. Its body is
 * the 4-byte index followed directly by the path string. There is no null-bit byte and no offset
 * slot, which is why VARIABLE_BLOCK_START equals FIXED_BLOCK_SIZE. The type id that
 * serializeWithTypeId writes sits in front of this body; toObject here reads only the body and is
 * reached through ServersideUICommand.toObject. serialize, computeSize and toObject must agree on
 * this two-field layout.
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
 * UI command: Removes the item at index from the collection at a property path.
 */
public class RemoveCollectionItemServersideUICommand extends ServersideUICommand {
   public static final int NULLABLE_BIT_FIELD_SIZE = 0;
   public static final int FIXED_BLOCK_SIZE = 4;
   public static final int VARIABLE_FIELD_COUNT = 1;
   public static final int VARIABLE_BLOCK_START = 4;
   public static final int MAX_SIZE = 16384009;
   @Nonnull
   public String path = "";
   public int index;

   public RemoveCollectionItemServersideUICommand() {
   }

   public RemoveCollectionItemServersideUICommand(@Nonnull String path, int index) {
      this.path = path;
      this.index = index;
   }

   public RemoveCollectionItemServersideUICommand(@Nonnull RemoveCollectionItemServersideUICommand other) {
      this.path = other.path;
      this.index = other.index;
   }

   /**
    * Only the 4-byte index must fit; the path is bounds-checked when its string is read. The long
    * sum keeps a large offset from wrapping.
    */
   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("RemoveCollectionItemServersideUICommand", offset, (int)mem.byteSize());
      } else {
         long needed = offset + 4L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("RemoveCollectionItemServersideUICommand", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
         }
      }
   }

   @Nonnull
   public static RemoveCollectionItemServersideUICommand toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static RemoveCollectionItemServersideUICommand toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static RemoveCollectionItemServersideUICommand toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      // No slot is validated because the path always begins right after the index, at offset+4.
      requireBounds(mem, offset);
      int varBase = offset + 4;
      int off = varBase;
      String pathValue;
      // The low 32 bits are the path's byte length and the high 32 bits its prefix size. A 12-byte
      // path with a 1-byte prefix ends 13 bytes past varBase.
      long pathPacked = VarInt.getWithLength(mem, off);
      pathValue = PacketIO.readVarString("Path", mem, off, 0, 4096000, pathPacked);
      off += (int)pathPacked + (int)(pathPacked >>> 32);

      RemoveCollectionItemServersideUICommand result = new RemoveCollectionItemServersideUICommand();
      // The index is read from bytes 0-3 only after the path has been parsed.
      result.index = mem.get(PacketIO.PROTO_INT, offset + 0);
      result.path = pathValue;
      // Only a caller cursor is moved, to the end of the path, which is the end of this command.
      if (cursor != null) {
         cursor.position = off;
      }

      return result;
   }

   @Override
   public int serialize(@Nonnull MemorySegment mem, int offset) {
      mem.set(PacketIO.PROTO_INT, offset + 0, this.index);
      int varOffset = offset + 4;
      // The path cap of 4096000 is the same one toObject enforces when reading.
      varOffset += PacketIO.writeVarString(mem, varOffset, this.path, 4096000);

      // Returns 4 plus the path's prefixed length, the same as computeSize.
      return varOffset - offset;
   }

   @Override
   public int computeSize() {
      int size = 4;
      size += PacketIO.stringSize(this.path);

      return size;
   }

   @Override
   public RemoveCollectionItemServersideUICommand clone() {
      // Both fields are a String and an int, so the field-by-field copy shares nothing that can
      // change.
      RemoveCollectionItemServersideUICommand copy = new RemoveCollectionItemServersideUICommand();
      copy.path = this.path;
      copy.index = this.index;
      return copy;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof RemoveCollectionItemServersideUICommand other)) {
         return false;
      } else {
         return Objects.equals(this.path, other.path)
            && this.index == other.index;
      }
   }

   @Override
   public int hashCode() {
      return Objects.hash(this.path, this.index);
   }
}
