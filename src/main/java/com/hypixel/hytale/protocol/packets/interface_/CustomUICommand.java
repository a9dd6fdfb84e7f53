/*
 * Encodes one page-build command as a 10-byte header followed by a variable area. The header holds
 * a null-bit byte, the type byte and two 4-byte offset slots that point into the variable area,
 * which begins right after the header. serialize writes the selector string and then the value.
 * toObject walks the same order, checking that each slot equals the running position, so only the
 * tightly packed layout that serialize produces is accepted. computeSize adds up the same pieces
 * without writing anything.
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
 * One command of a custom page build: its type, the element selector it applies to (none for the
 * page itself) and its value (the document path of an Append, the value of a Set).
 */
public class CustomUICommand {
   public static final int NULLABLE_BIT_FIELD_SIZE = 1;
   /**
    * Byte 0 holds the null bits and byte 1 the type; the offset slots of Selector and Value sit at
    * 2 and 6.
    */
   public static final int FIXED_BLOCK_SIZE = 2;
   public static final int VARIABLE_FIELD_COUNT = 2;
   /**
    * This is also the size of the whole header, two fixed bytes plus two 4-byte slots; slot values
    * count from here, not from the record start.
    */
   public static final int VARIABLE_BLOCK_START = 10;
   public static final int MAX_SIZE = 1677721600;
   @Nonnull
   public CustomUICommandType type = CustomUICommandType.Append;
   @Nullable
   public String selector;
   @Nullable
   public UIDataValue value;

   public CustomUICommand() {
   }

   public CustomUICommand(@Nonnull CustomUICommandType type, @Nullable String selector, @Nullable UIDataValue value) {
      this.type = type;
      this.selector = selector;
      this.value = value;
   }

   /**
    * Checks only that the 10-byte header fits in mem; nothing here checks the variable area.
    */
   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("CustomUICommand", offset, (int)mem.byteSize());
      } else {
         long needed = offset + 10L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("CustomUICommand", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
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
   public static CustomUICommand toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      byte nullBits = mem.get(PacketIO.PROTO_BYTE, offset + 0);
      int varBase = offset + 10;
      int off = varBase;
      // A private cursor is made when the caller passes none, because UIDataValue.toObject reports
      // where it stopped only through a cursor.
      ReadCursor walkCursor = cursor != null ? cursor : new ReadCursor();
      String selectorValue = null;
      // Bit 1 flags the selector and bit 2 the value; no other bits are read.
      if ((nullBits & 1) != 0) {
         requireSlot(mem, offset + 2, off - varBase, "Selector");
         long selectorPacked = VarInt.getWithLength(mem, off);
         selectorValue = PacketIO.readVarString("Selector", mem, off, 0, 4096000, selectorPacked);
         // Advances past the length prefix (high 32 bits of the packed value) and the string bytes
         // (low 32 bits).
         off += (int)selectorPacked + (int)(selectorPacked >>> 32);
      } else {
         requireSlot(mem, offset + 2, -1, "Selector");
      }

      UIDataValue valueValue = null;
      if ((nullBits & 2) != 0) {
         requireSlot(mem, offset + 6, off - varBase, "Value");
         valueValue = UIDataValue.toObject(mem, off, walkCursor);
         // The value's end comes back through walkCursor, which may be the caller's own cursor;
         // its position is set again at the end.
         off = walkCursor.position;
      } else {
         requireSlot(mem, offset + 6, -1, "Value");
      }

      // The type byte is read only after the variable fields, so an unknown type throws after they
      // have been parsed.
      CustomUICommand result = new CustomUICommand(CustomUICommandType.fromValue(mem.get(PacketIO.PROTO_BYTE, offset + 1)), selectorValue, valueValue);
      if (cursor != null) {
         cursor.position = off;
      }

      return result;
   }

   public int serialize(@Nonnull MemorySegment mem, int offset) {
      // The null bits are derived from which fields are set, so they always agree with the slots
      // written below.
      mem.set(PacketIO.PROTO_BYTE, offset + 0, (byte)((this.selector != null ? 1 : 0) | (this.value != null ? 2 : 0)));
      mem.set(PacketIO.PROTO_BYTE, offset + 1, (byte)this.type.getValue());
      int varOffset = offset + 10;
      if (this.selector != null) {
         // Slots are relative to the start of the variable area, so the first present field always
         // gets 0. Example: with no selector and a value, the Selector slot is -1 and the Value
         // slot 0; with a selector whose write takes 6 bytes, the Value slot is 6.
         mem.set(PacketIO.PROTO_INT, offset + 2, varOffset - offset - 10);
         varOffset += PacketIO.writeVarString(mem, varOffset, this.selector, 4096000);
      } else {
         mem.set(PacketIO.PROTO_INT, offset + 2, -1);
      }

      if (this.value != null) {
         mem.set(PacketIO.PROTO_INT, offset + 6, varOffset - offset - 10);
         varOffset += this.value.serializeWithTypeId(mem, varOffset);
      } else {
         mem.set(PacketIO.PROTO_INT, offset + 6, -1);
      }

      // Returns the total bytes written, header included.
      return varOffset - offset;
   }

   public int computeSize() {
      int size = 10;
      if (this.selector != null) {
         size += PacketIO.stringSize(this.selector);
      }

      if (this.value != null) {
         size += this.value.computeSizeWithTypeId();
      }

      return size;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof CustomUICommand other)) {
         return false;
      } else {
         return this.type == other.type && Objects.equals(this.selector, other.selector) && Objects.equals(this.value, other.value);
      }
   }

   @Override
   public int hashCode() {
      return Objects.hash(this.type, this.selector, this.value);
   }
}
