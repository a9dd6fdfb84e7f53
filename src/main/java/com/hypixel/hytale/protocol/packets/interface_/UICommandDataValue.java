/*
 * Wraps a command id string as a UI data value. Its encoding has no fixed part: the VarInt length
 * prefix and string bytes start right at the given offset, and the cursor is left just past them.
 * serialize writes the same prefix and bytes, and computeSize must report the same count via
 * PacketIO.stringSize.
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
 * UI data value: the id of a command the UI can invoke.
 */
public class UICommandDataValue extends UIDataValue {
   public static final int NULLABLE_BIT_FIELD_SIZE = 0;
   /**
    * No fixed block and no offset slots; the single variable field is the whole body.
    */
   public static final int FIXED_BLOCK_SIZE = 0;
   public static final int VARIABLE_FIELD_COUNT = 1;
   public static final int VARIABLE_BLOCK_START = 0;
   public static final int MAX_SIZE = 16384005;
   @Nonnull
   public String commandId = "";

   public UICommandDataValue() {
   }

   public UICommandDataValue(@Nonnull String commandId) {
      this.commandId = commandId;
   }

   public UICommandDataValue(@Nonnull UICommandDataValue other) {
      this.commandId = other.commandId;
   }

   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("UICommandDataValue", offset, (int)mem.byteSize());
      } else {
         // With no fixed bytes, this only rejects an offset beyond the end; an offset equal to the
         // segment size passes here, leaving the check to the string read.
         long needed = offset + 0L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("UICommandDataValue", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
         }
      }
   }

   @Nonnull
   public static UICommandDataValue toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static UICommandDataValue toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static UICommandDataValue toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      int varBase = offset + 0;
      int off = varBase;
      String commandIdValue;
      // The low 32 bits of the packed result are the string length, and the high 32 bits are the
      // prefix length.
      long commandIdPacked = VarInt.getWithLength(mem, off);
      commandIdValue = PacketIO.readVarString("CommandId", mem, off, 0, 4096000, commandIdPacked);
      // For "open" with a one-byte prefix, off moves on by 5.
      off += (int)commandIdPacked + (int)(commandIdPacked >>> 32);

      UICommandDataValue result = new UICommandDataValue();
      result.commandId = commandIdValue;
      if (cursor != null) {
         cursor.position = off;
      }

      return result;
   }

   @Override
   public int serialize(@Nonnull MemorySegment mem, int offset) {
      int varOffset = offset + 0;
      // Uses the same figure as toObject, 4096000, so both directions apply one rule.
      varOffset += PacketIO.writeVarString(mem, varOffset, this.commandId, 4096000);

      return varOffset - offset;
   }

   @Override
   public int computeSize() {
      int size = 0;
      size += PacketIO.stringSize(this.commandId);

      return size;
   }

   @Override
   public UICommandDataValue clone() {
      UICommandDataValue copy = new UICommandDataValue();
      // Strings are immutable, so sharing commandId is enough for a copy.
      copy.commandId = this.commandId;
      return copy;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof UICommandDataValue other)) {
         return false;
      } else {
         return Objects.equals(this.commandId, other.commandId);
      }
   }

   @Override
   public int hashCode() {
      return Objects.hash(this.commandId);
   }
}
