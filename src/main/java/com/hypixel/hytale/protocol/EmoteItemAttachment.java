/*
 * Encodes an item id and an optional attachment point name as a record with a fixed nine-byte
 * header followed by a variable string area. Byte 0 holds a presence bit for the attachment point.
 * Bytes 1-4 and 5-8 hold int slots giving each string's start relative to the variable area, and
 * the strings follow from offset + 9. toObject reads in field order and uses requireSlot to insist
 * each slot matches where the previous string ended. serialize writes the same slots from the same
 * running position, so both methods must keep the same field order.
 */
package com.hypixel.hytale.protocol;

import com.hypixel.hytale.protocol.io.PacketIO;
import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.ReadCursor;
import com.hypixel.hytale.protocol.io.VarInt;

import java.lang.foreign.MemorySegment;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An item an emote shows, attached to a model node; with no node it is held like a main-hand item.
 */
public class EmoteItemAttachment {
   public static final int NULLABLE_BIT_FIELD_SIZE = 1;
   public static final int FIXED_BLOCK_SIZE = 1;
   public static final int VARIABLE_FIELD_COUNT = 2;
   public static final int VARIABLE_BLOCK_START = 9;
   public static final int MAX_SIZE = 32768019;
   @Nonnull
   public String itemId = "";
   @Nullable
   public String attachmentPoint;

   public EmoteItemAttachment() {
   }

   public EmoteItemAttachment(@Nonnull String itemId, @Nullable String attachmentPoint) {
      this.itemId = itemId;
      this.attachmentPoint = attachmentPoint;
   }

   public EmoteItemAttachment(@Nonnull EmoteItemAttachment other) {
      this.itemId = other.itemId;
      this.attachmentPoint = other.attachmentPoint;
   }

   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("EmoteItemAttachment", offset, (int)mem.byteSize());
      } else {
         long needed = offset + 9L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("EmoteItemAttachment", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
         }
      }
   }

   /**
    * Only bit 0 of the header byte is used; when it is clear, the attachment point slot must be
    * -1.
    */
   public static boolean hasAttachmentPoint(@Nonnull MemorySegment mem, int offset) {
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
   public static EmoteItemAttachment toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static EmoteItemAttachment toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static EmoteItemAttachment toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      // varBase marks where the strings start. off advances past each string, and off - varBase is
      // the relative slot value expected for the next field.
      int varBase = offset + 9;
      int off = varBase;
      String itemIdValue;
      // The item id always comes first, so its slot must be 0.
      requireSlot(mem, offset + 1, off - varBase, "ItemId");
      long itemIdPacked = VarInt.getWithLength(mem, off);
      itemIdValue = PacketIO.readVarString("ItemId", mem, off, 0, 4096000, itemIdPacked);
      // VarInt.getWithLength packs two ints into a long, and adding the low and high halves moves
      // off past the whole encoded string.
      off += (int)itemIdPacked + (int)(itemIdPacked >>> 32);

      String attachmentPointValue = null;
      if (hasAttachmentPoint(mem, offset)) {
         // This slot must equal the item id's encoded length; for example, if the item id took 6
         // bytes, this slot must read 6.
         requireSlot(mem, offset + 5, off - varBase, "AttachmentPoint");
         long attachmentPointPacked = VarInt.getWithLength(mem, off);
         attachmentPointValue = PacketIO.readVarString("AttachmentPoint", mem, off, 0, 4096000, attachmentPointPacked);
         off += (int)attachmentPointPacked + (int)(attachmentPointPacked >>> 32);
      } else {
         requireSlot(mem, offset + 5, -1, "AttachmentPoint");
      }

      EmoteItemAttachment result = new EmoteItemAttachment();
      result.itemId = itemIdValue;
      result.attachmentPoint = attachmentPointValue;
      // The cursor ends after the last string present, so a following record can be read from
      // cursor.position.
      if (cursor != null) {
         cursor.position = off;
      }

      return result;
   }

   public int serialize(@Nonnull MemorySegment mem, int offset) {
      byte nullBits0 = 0;
      if (this.attachmentPoint != null) {
         nullBits0 |= 1;
      }

      mem.set(PacketIO.PROTO_BYTE, offset + 0, nullBits0);
      int varOffset = offset + 9;
      // Writes 0, since varOffset still equals offset + 9 at this point; the same subtraction
      // gives the attachment point its relative start below.
      mem.set(PacketIO.PROTO_INT, offset + 1, varOffset - offset - 9);
      varOffset += PacketIO.writeVarString(mem, varOffset, this.itemId, 4096000);

      if (this.attachmentPoint != null) {
         mem.set(PacketIO.PROTO_INT, offset + 5, varOffset - offset - 9);
         varOffset += PacketIO.writeVarString(mem, varOffset, this.attachmentPoint, 4096000);
      } else {
         mem.set(PacketIO.PROTO_INT, offset + 5, -1);
      }

      return varOffset - offset;
   }

   /**
    * The size is nine header bytes plus the encoded size of each present string; with no
    * attachment point, only the item id adds to the header.
    */
   public int computeSize() {
      int size = 9;
      size += PacketIO.stringSize(this.itemId);
      if (this.attachmentPoint != null) {
         size += PacketIO.stringSize(this.attachmentPoint);
      }

      return size;
   }

   @Override
   public EmoteItemAttachment clone() {
      EmoteItemAttachment copy = new EmoteItemAttachment();
      // The copy and the original share the same strings, and because Java strings cannot be
      // changed, the copy stays independent.
      copy.itemId = this.itemId;
      copy.attachmentPoint = this.attachmentPoint;
      return copy;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof EmoteItemAttachment other)) {
         return false;
      } else {
         return Objects.equals(this.itemId, other.itemId)
            && Objects.equals(this.attachmentPoint, other.attachmentPoint);
      }
   }

   @Override
   public int hashCode() {
      return Objects.hash(this.itemId, this.attachmentPoint);
   }
}
