/*
 * Encodes one binding as a 9-byte header, holding the type byte and two offset slots, followed by
 * the selector and data strings in that order. Both strings are always present, so there are no
 * null bits and no -1 slots; an absent value goes out as an empty string. toObject requires each
 * slot to equal the running position in the variable area. It leaves a supplied cursor just after
 * the data string.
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
 * One event binding of a custom page: the element event, the element selector and the data (a
 * JSON object) the client sends back in a CustomPageEvent when the event fires.
 */
public class CustomUIEventBinding {
   public static final int NULLABLE_BIT_FIELD_SIZE = 0;
   /**
    * Byte 0 holds the type; the offset slots of Selector and Data sit at 1 and 5.
    */
   public static final int FIXED_BLOCK_SIZE = 1;
   public static final int VARIABLE_FIELD_COUNT = 2;
   /**
    * Header size: one type byte plus two 4-byte slots; slot values count from here.
    */
   public static final int VARIABLE_BLOCK_START = 9;
   public static final int MAX_SIZE = 1677721600;
   @Nonnull
   public CustomUIEventBindingType type = CustomUIEventBindingType.Activating;
   @Nonnull
   public String selector = "";
   @Nonnull
   public String data = "";

   public CustomUIEventBinding() {
   }

   public CustomUIEventBinding(@Nonnull CustomUIEventBindingType type, @Nonnull String selector, @Nonnull String data) {
      this.type = type;
      this.selector = selector;
      this.data = data;
   }

   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("CustomUIEventBinding", offset, (int)mem.byteSize());
      } else {
         long needed = offset + 9L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("CustomUIEventBinding", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
         }
      }
   }

   /**
    * slotPosition is absolute. A slot must equal where the previous field ended.
    */
   private static void requireSlot(@Nonnull MemorySegment mem, int slotPosition, int expected, @Nonnull String fieldName) {
      int slot = mem.get(PacketIO.PROTO_INT, slotPosition);
      if (slot != expected) {
         throw ProtocolException.nonCanonicalLayout(fieldName, slot, expected);
      }
   }

   @Nonnull
   public static CustomUIEventBinding toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      int varBase = offset + 9;
      int off = varBase;
      // The selector always comes first, so its slot must read 0.
      requireSlot(mem, offset + 1, off - varBase, "Selector");
      long selectorPacked = VarInt.getWithLength(mem, off);
      String selectorValue = PacketIO.readVarString("Selector", mem, off, 0, 4096000, selectorPacked);
      // Skips the length prefix (high 32 bits of the packed value) and the string itself (low 32
      // bits).
      off += (int)selectorPacked + (int)(selectorPacked >>> 32);
      // Example: if the selector took 4 bytes including its prefix, the Data slot must read 4.
      requireSlot(mem, offset + 5, off - varBase, "Data");
      long dataPacked = VarInt.getWithLength(mem, off);
      String dataValue = PacketIO.readVarString("Data", mem, off, 0, 4096000, dataPacked);
      off += (int)dataPacked + (int)(dataPacked >>> 32);
      // The type byte is decoded last, so an unknown type throws only after both strings were
      // read.
      CustomUIEventBinding result = new CustomUIEventBinding(CustomUIEventBindingType.fromValue(mem.get(PacketIO.PROTO_BYTE, offset + 0)), selectorValue, dataValue);
      if (cursor != null) {
         cursor.position = off;
      }

      return result;
   }

   public int serialize(@Nonnull MemorySegment mem, int offset) {
      mem.set(PacketIO.PROTO_BYTE, offset + 0, (byte)this.type.getValue());
      int varOffset = offset + 9;
      // Always 0; it is written so that the reader's slot check holds.
      mem.set(PacketIO.PROTO_INT, offset + 1, varOffset - offset - 9);
      varOffset += PacketIO.writeVarString(mem, varOffset, this.selector, 4096000);
      // Records where the data string starts, which is the selector's full written length.
      mem.set(PacketIO.PROTO_INT, offset + 5, varOffset - offset - 9);
      varOffset += PacketIO.writeVarString(mem, varOffset, this.data, 4096000);
      return varOffset - offset;
   }

   public int computeSize() {
      // Mirrors serialize: the header plus both strings, with no optional parts to leave out.
      return 9 + PacketIO.stringSize(this.selector) + PacketIO.stringSize(this.data);
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof CustomUIEventBinding other)) {
         return false;
      } else {
         return this.type == other.type && this.selector.equals(other.selector) && this.data.equals(other.data);
      }
   }

   @Override
   public int hashCode() {
      return Objects.hash(this.type, this.selector, this.data);
   }
}
