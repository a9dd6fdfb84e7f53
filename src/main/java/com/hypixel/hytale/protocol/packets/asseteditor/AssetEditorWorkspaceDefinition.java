/*
 * Encodes an asset-editor workspace definition (id, title key, dock item array) in a MemorySegment
 * as a 12-byte header of three int slots, followed by a variable block holding the fields in that
 * order. Each slot stores where its field starts, counted from the end of the header. The
 * per-field getters follow a slot and accept any in-range value. toObject instead reads the fields
 * in sequence and requires each slot to equal the exact running position, which is the layout
 * serialize produces.
 */
package com.hypixel.hytale.protocol.packets.asseteditor;

import com.hypixel.hytale.protocol.io.PacketIO;
import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.ReadCursor;
import com.hypixel.hytale.protocol.io.VarInt;

import java.lang.foreign.MemorySegment;
import java.util.Arrays;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AssetEditorWorkspaceDefinition {
   public static final int NULLABLE_BIT_FIELD_SIZE = 0;
   public static final int FIXED_BLOCK_SIZE = 0;
   public static final int VARIABLE_FIELD_COUNT = 3;
   public static final int VARIABLE_BLOCK_START = 12;
   public static final int MAX_SIZE = 1677721600;
   @Nonnull
   public String id = "";
   @Nonnull
   public String titleKey = "";
   @Nonnull
   public AssetEditorWorkspaceDockItem[] dockItems = new AssetEditorWorkspaceDockItem[0];

   public AssetEditorWorkspaceDefinition() {
   }

   public AssetEditorWorkspaceDefinition(@Nonnull String id, @Nonnull String titleKey, @Nonnull AssetEditorWorkspaceDockItem[] dockItems) {
      this.id = id;
      this.titleKey = titleKey;
      this.dockItems = dockItems;
   }

   /**
    * Shares the other instance's dockItems array instead of copying it; clone copies the elements.
    */
   public AssetEditorWorkspaceDefinition(@Nonnull AssetEditorWorkspaceDefinition other) {
      this.id = other.id;
      this.titleKey = other.titleKey;
      this.dockItems = other.dockItems;
   }

   /**
    * Covers only the 12-byte slot header; strings and dock items are checked as they are read.
    */
   public static void requireBounds(MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("AssetEditorWorkspaceDefinition", offset, (int)mem.byteSize());
      } else {
         long needed = (long)offset + 12L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall(
               "AssetEditorWorkspaceDefinition", (int)Math.min(needed, 2147483647L), (int)mem.byteSize()
            );
         }
      }
   }

   public static String getId(MemorySegment mem) {
      return getId(mem, 0);
   }

   /**
    * Adds the validated slot, already shifted by 12, to the record start; e.g. with the record at
    * 10 and an Id slot of 0, the string is read from 22.
    */
   public static String getId(MemorySegment mem, int offset) {
      return PacketIO.readVarString(
         "Id", mem, offset + getValidatedOffset(mem, offset, 0, 12, "Id"), 4096000
      );
   }

   public static String getTitleKey(MemorySegment mem) {
      return getTitleKey(mem, 0);
   }

   public static String getTitleKey(MemorySegment mem, int offset) {
      return PacketIO.readVarString(
         "TitleKey", mem, offset + getValidatedOffset(mem, offset, 4, 12, "TitleKey"), 4096000
      );
   }

   public static AssetEditorWorkspaceDockItem[] getDockItems(MemorySegment mem) {
      return getDockItems(mem, 0);
   }

   /**
    * Finds the array through the slot at byte 8, then reads the count and walks the elements with
    * a private cursor, as toObject does.
    */
   public static AssetEditorWorkspaceDockItem[] getDockItems(MemorySegment mem, int offset) {
      ReadCursor walkCursor = new ReadCursor();
      int off = offset + getValidatedOffset(mem, offset, 8, 12, "DockItems");
      long packed = VarInt.getWithLength(mem, off);
      if (packed == -1L) {
         throw ProtocolException.invalidVarInt("DockItems");
      } else {
         int len = (int)packed;
         if (len > 4096000) {
            throw ProtocolException.arrayTooLong("DockItems", len, 4096000);
         } else {
            int lenOffset = (int)(packed >>> 32);
            // Rejects counts the segment cannot hold at 24 bytes per element; e.g. 10 items after
            // a count ending at byte 50 need 50 + 240 = 290 bytes.
            if ((long)(off + lenOffset) + (long)len * 24L > mem.byteSize()) {
               throw ProtocolException.bufferTooSmall(
                  "DockItems", (int)Math.min((long)(off + lenOffset) + (long)len * 24L, 2147483647L), (int)mem.byteSize()
               );
            } else {
               off += lenOffset;
               AssetEditorWorkspaceDockItem[] data = new AssetEditorWorkspaceDockItem[len];

               for (int i = 0; i < len; i++) {
                  data[i] = AssetEditorWorkspaceDockItem.toObject(mem, off, walkCursor);
                  off = walkCursor.position;
               }

               return data;
            }
         }
      }
   }

   /**
    * Accepts a slot only if it is non-negative and no larger than the bytes left after the header;
    * e.g. in a 100-byte segment with base 0, slots 0 to 88 pass. Returns varBlockStart + slot, so
    * callers add only base.
    */
   private static int getValidatedOffset(MemorySegment buffer, int base, int slotPosition, int varBlockStart, String fieldName) {
      int offset = buffer.get(PacketIO.PROTO_INT, (long)(base + slotPosition));
      if (offset >= 0 && offset <= buffer.byteSize() - (long)base - (long)varBlockStart) {
         return varBlockStart + offset;
      } else {
         throw ProtocolException.invalidOffset(fieldName, offset, (int)buffer.byteSize());
      }
   }

   /**
    * Takes an absolute position, so callers pass offset plus the slot's index. Any slot that
    * differs from the position the sequential read has reached throws nonCanonicalLayout, which
    * rules out gaps, overlaps and reordered fields.
    */
   private static void requireSlot(MemorySegment mem, int slotPosition, int expected, String fieldName) {
      int slot = mem.get(PacketIO.PROTO_INT, (long)slotPosition);
      if (slot != expected) {
         throw ProtocolException.nonCanonicalLayout(fieldName, slot, expected);
      }
   }

   public static AssetEditorWorkspaceDefinition toObject(MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   public static AssetEditorWorkspaceDefinition toObject(MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   /**
    * Decodes in field order and tracks varPos as the bytes used so far in the variable block. Each
    * slot is checked against varPos before its field is read, so slots are confirmed, not
    * followed.
    */
   public static AssetEditorWorkspaceDefinition toObject(MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      int varBase = offset + 12;
      int varPos = 0;
      // A supplied cursor serves as the walk cursor for the dock items and afterwards points just
      // past this record.
      ReadCursor walkCursor = cursor != null ? cursor : new ReadCursor();
      requireSlot(mem, offset + 0, varPos, "Id");
      int idOff = varBase + varPos;
      long idPacked = VarInt.getWithLength(mem, idOff);
      String id = PacketIO.readVarString("Id", mem, idOff, 0, 4096000, idPacked);
      // The low half of the packed value is the string length and the high half the prefix length,
      // so a 3-byte id behind a 1-byte prefix moves varPos to 4, which the TitleKey slot must then
      // hold.
      varPos += (int)idPacked + (int)(idPacked >>> 32);
      requireSlot(mem, offset + 4, varPos, "TitleKey");
      int titleKeyOff = varBase + varPos;
      long titleKeyPacked = VarInt.getWithLength(mem, titleKeyOff);
      String titleKey = PacketIO.readVarString("TitleKey", mem, titleKeyOff, 0, 4096000, titleKeyPacked);
      varPos += (int)titleKeyPacked + (int)(titleKeyPacked >>> 32);
      requireSlot(mem, offset + 8, varPos, "DockItems");
      int dockItemsOff = varBase + varPos;
      long packed = VarInt.getWithLength(mem, dockItemsOff);
      if (packed == -1L) {
         throw ProtocolException.invalidVarInt("DockItems");
      } else {
         int len = (int)packed;
         if (len > 4096000) {
            throw ProtocolException.arrayTooLong("DockItems", len, 4096000);
         } else {
            int lenOffset = (int)(packed >>> 32);
            if ((long)(dockItemsOff + lenOffset) + (long)len * 24L > mem.byteSize()) {
               throw ProtocolException.bufferTooSmall(
                  "DockItems", (int)Math.min((long)(dockItemsOff + lenOffset) + (long)len * 24L, 2147483647L), (int)mem.byteSize()
               );
            } else {
               dockItemsOff += lenOffset;
               AssetEditorWorkspaceDockItem[] dockItems = new AssetEditorWorkspaceDockItem[len];

               for (int i = 0; i < len; i++) {
                  dockItems[i] = AssetEditorWorkspaceDockItem.toObject(mem, dockItemsOff, walkCursor);
                  dockItemsOff = walkCursor.position;
               }

               // varPos now spans the whole variable block, so the cursor update below lands on
               // the first byte after the record.
               varPos = dockItemsOff - varBase;
               AssetEditorWorkspaceDefinition result = new AssetEditorWorkspaceDefinition(id, titleKey, dockItems);
               if (cursor != null) {
                  cursor.position = varBase + varPos;
               }

               return result;
            }
         }
      }
   }

   /**
    * Writes each slot just before its field as that field's start minus the header end, giving 0,
    * the id's encoded length, then that plus the title key's length. These are exactly the values
    * toObject's requireSlot checks expect. Returns the total bytes written.
    */
   public int serialize(@Nonnull MemorySegment mem, int offset) {
      int varOffset = offset + 12;
      mem.set(PacketIO.PROTO_INT, (long)(offset + 0), varOffset - offset - 12);
      varOffset += PacketIO.writeVarString(mem, varOffset, this.id, 4096000);
      mem.set(PacketIO.PROTO_INT, (long)(offset + 4), varOffset - offset - 12);
      varOffset += PacketIO.writeVarString(mem, varOffset, this.titleKey, 4096000);
      mem.set(PacketIO.PROTO_INT, (long)(offset + 8), varOffset - offset - 12);
      // An oversized array throws only after the slots and both strings are already written.
      if (this.dockItems.length > 4096000) {
         throw ProtocolException.arrayTooLong("DockItems", this.dockItems.length, 4096000);
      } else {
         varOffset += VarInt.set(mem, varOffset, this.dockItems.length);
         int dockItemsValueOffset = 0;

         for (int i = 0; i < this.dockItems.length; i++) {
            dockItemsValueOffset += this.dockItems[i].serialize(mem, varOffset + dockItemsValueOffset);
         }

         varOffset += dockItemsValueOffset;
         return varOffset - offset;
      }
   }

   /**
    * Mirrors serialize: header, both encoded strings, the count's VarInt size and each dock item's
    * size.
    */
   public int computeSize() {
      int size = 12;
      size += PacketIO.stringSize(this.id);
      size += PacketIO.stringSize(this.titleKey);
      int dockItemsSize = 0;

      for (AssetEditorWorkspaceDockItem elem : this.dockItems) {
         dockItemsSize += elem.computeSize();
      }

      size += VarInt.size(this.dockItems.length) + dockItemsSize;
      return size;
   }

   @Override
   public AssetEditorWorkspaceDefinition clone() {
      AssetEditorWorkspaceDefinition copy = new AssetEditorWorkspaceDefinition();
      copy.id = this.id;
      copy.titleKey = this.titleKey;
      // The strings are shared as immutable values; only the dock items are cloned into a new
      // array.
      copy.dockItems = Arrays.stream(this.dockItems).map(e -> e.clone()).toArray(AssetEditorWorkspaceDockItem[]::new);
      return copy;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof AssetEditorWorkspaceDefinition other)) {
         return false;
      } else {
         // Compares the strings with Objects.equals and the dock items element by element, the
         // same fields hashCode mixes.
         return Objects.equals(this.id, other.id) && Objects.equals(this.titleKey, other.titleKey) && Arrays.equals((Object[])this.dockItems, (Object[])other.dockItems);
      }
   }

   @Override
   public int hashCode() {
      int result = 1;
      result = 31 * result + Objects.hashCode(this.id);
      result = 31 * result + Objects.hashCode(this.titleKey);
      return 31 * result + Arrays.hashCode((Object[])this.dockItems);
   }
}
