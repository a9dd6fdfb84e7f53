/*
 * Encodes a named list of UI data values as an 8-byte header of two int slots followed by a
 * variable block. The block holds the item type name as a var string, then a VarInt count, then
 * each item with its type id. Each slot holds its field's start relative to the end of the header,
 * and toObject accepts only slots equal to the positions it has actually reached, so only the
 * layout serialize produces decodes. Items are decoded one after another through a shared
 * ReadCursor whose position marks the next item's start. computeSize adds up the same pieces
 * serialize writes.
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
 * UI data value: a list of values of one view model type, named even when the list is empty.
 */
public class UIListDataValue extends UIDataValue {
   public static final int NULLABLE_BIT_FIELD_SIZE = 0;
   public static final int FIXED_BLOCK_SIZE = 0;
   public static final int VARIABLE_FIELD_COUNT = 2;
   public static final int VARIABLE_BLOCK_START = 8;
   public static final int MAX_SIZE = 1677721600;
   @Nonnull
   public String itemTypeName = "";
   @Nonnull
   public UIDataValue[] items = new UIDataValue[0];

   public UIListDataValue() {
   }

   public UIListDataValue(@Nonnull String itemTypeName, @Nonnull UIDataValue[] items) {
      this.itemTypeName = itemTypeName;
      this.items = items;
   }

   public UIListDataValue(@Nonnull UIListDataValue other) {
      this.itemTypeName = other.itemTypeName;
      // Shares the other list's array, so changes to its elements show through both; clone copies
      // them instead.
      this.items = other.items;
   }

   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("UIListDataValue", offset, (int)mem.byteSize());
      } else {
         // Covers only the two header slots, which lets requireSlot read both of them without
         // further checks.
         long needed = offset + 8L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("UIListDataValue", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
         }
      }
   }

   /**
    * slotPosition is absolute. A slot must equal where the previous field ended, or -1 when its
    * field is absent.
    */
   private static void requireSlot(@Nonnull MemorySegment mem, int slotPosition, int expected, @Nonnull String fieldName) {
      // Read as a signed 4-byte int with no bounds check of its own, which is why requireBounds
      // runs before either slot is read.
      int slot = mem.get(PacketIO.PROTO_INT, slotPosition);
      if (slot != expected) {
         throw ProtocolException.nonCanonicalLayout(fieldName, slot, expected);
      }
   }

   @Nonnull
   public static UIListDataValue toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static UIListDataValue toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static UIListDataValue toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      int varBase = offset + 8;
      int off = varBase;
      ReadCursor walkCursor = cursor != null ? cursor : new ReadCursor();
      String itemTypeNameValue;
      // The name always starts right at the beginning of the variable block, so its slot must hold
      // 0.
      requireSlot(mem, offset + 0, off - varBase, "ItemTypeName");
      // The packed result holds the string's content length in its low 32 bits and its VarInt
      // prefix length in its high 32 bits, which is why off advances by their sum; a 3-byte name
      // with a 1-byte prefix moves off by 4, and the Items slot must then hold 4.
      long itemTypeNamePacked = VarInt.getWithLength(mem, off);
      itemTypeNameValue = PacketIO.readVarString("ItemTypeName", mem, off, 0, 4096000, itemTypeNamePacked);
      off += (int)itemTypeNamePacked + (int)(itemTypeNamePacked >>> 32);

      UIDataValue[] itemsValue;
      requireSlot(mem, offset + 4, off - varBase, "Items");
      long itemsCount = VarInt.getWithLength(mem, off);
      // -1 is the value VarInt.getWithLength gives for a malformed count, so it is tested before
      // the two halves are split.
      if (itemsCount == -1L) {
         throw ProtocolException.invalidVarInt("Items");
      }

      int itemsLen = (int)itemsCount;
      if (itemsLen > 4096000) {
         throw ProtocolException.arrayTooLong("Items", itemsLen, 4096000);
      }

      // Skips only the count's VarInt prefix; the count itself stays in itemsLen and the entries
      // follow directly.
      off += (int)(itemsCount >>> 32);
      // Every entry takes at least 1 byte, so a count the buffer cannot hold fails before allocation.
      if (off + (long)itemsLen > mem.byteSize()) {
         throw ProtocolException.bufferTooSmall("Items", (int)Math.min(off + (long)itemsLen, 2147483647L), (int)mem.byteSize());
      }

      itemsValue = new UIDataValue[itemsLen];
      for (int i = 0; i < itemsLen; i++) {
         // Each item is decoded from off, and the cursor's new position is where the next item
         // begins.
         UIDataValue item = UIDataValue.toObject(mem, off, walkCursor);
         off = walkCursor.position;
         itemsValue[i] = item;
      }

      UIListDataValue result = new UIListDataValue();
      result.itemTypeName = itemTypeNameValue;
      result.items = itemsValue;
      if (cursor != null) {
         cursor.position = off;
      }

      return result;
   }

   @Override
   public int serialize(@Nonnull MemorySegment mem, int offset) {
      int varOffset = offset + 8;
      // Always writes 0, since the name begins at the start of the variable block.
      mem.set(PacketIO.PROTO_INT, offset + 0, varOffset - offset - 8);
      varOffset += PacketIO.writeVarString(mem, varOffset, this.itemTypeName, 4096000);

      // Records how many bytes the name took, the same value toObject expects in this slot.
      mem.set(PacketIO.PROTO_INT, offset + 4, varOffset - offset - 8);
      if (this.items.length > 4096000) {
         throw ProtocolException.arrayTooLong("Items", this.items.length, 4096000);
      }

      varOffset += VarInt.set(mem, varOffset, this.items.length);
      for (UIDataValue item : this.items) {
         // Each item is written with its type id, the form UIDataValue.toObject reads back.
         varOffset += item.serializeWithTypeId(mem, varOffset);
      }

      return varOffset - offset;
   }

   @Override
   public int computeSize() {
      int size = 8;
      size += PacketIO.stringSize(this.itemTypeName);
      size += VarInt.size(this.items.length);
      for (UIDataValue item : this.items) {
         size += item.computeSizeWithTypeId();
      }

      return size;
   }

   @Override
   public UIListDataValue clone() {
      UIListDataValue copy = new UIListDataValue();
      copy.itemTypeName = this.itemTypeName;
      // Clones every item, so the copy shares no item objects; the immutable name string is
      // shared.
      copy.items = Arrays.stream(this.items).map(item -> item.clone()).toArray(UIDataValue[]::new);
      return copy;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof UIListDataValue other)) {
         return false;
      } else {
         return Objects.equals(this.itemTypeName, other.itemTypeName)
            && Arrays.equals(this.items, other.items);
      }
   }

   @Override
   public int hashCode() {
      int result = 1;
      result = 31 * result + Objects.hashCode(this.itemTypeName);
      result = 31 * result + Arrays.hashCode(this.items);
      return result;
   }
}
