/*
 * Packet sent to the client describing a boss bar tied to an entity network id. It has a fixed
 * block with null bits, the id and two flags, then two offset slots, then the optional name and
 * subtitle messages. serialize sets a null bit and a slot for each message, writing -1 for an
 * absent one and otherwise its start relative to byte 15. toObject reads the null bits, requires
 * each slot to hold exactly the canonical value, and decodes the messages in order through one
 * shared ReadCursor; computeSize adds the nested sizes to the 15 header bytes.
 */
package com.hypixel.hytale.protocol.packets.interface_;

import com.hypixel.hytale.protocol.FormattedMessage;
import com.hypixel.hytale.protocol.NetworkChannel;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.ToClientPacket;
import com.hypixel.hytale.protocol.io.PacketIO;
import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.ReadCursor;

import java.lang.foreign.MemorySegment;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Shows, updates or (remove set) hides the boss bar that follows an entity.
 */
public class UpdateBossBar implements Packet, ToClientPacket {
   public static final int PACKET_ID = 212;
   public static final boolean IS_COMPRESSED = false;
   public static final int NULLABLE_BIT_FIELD_SIZE = 1;
   /**
    * Covers byte 0 (null bits), bytes 1 to 4 (entityNetworkId) and bytes 5 and 6 (remove,
    * hardMode); the name and subtitle slots at 7 and 11 extend the header to VARIABLE_BLOCK_START.
    */
   public static final int FIXED_BLOCK_SIZE = 7;
   public static final int VARIABLE_FIELD_COUNT = 2;
   public static final int VARIABLE_BLOCK_START = 15;
   public static final int MAX_SIZE = 1677721600;
   public int entityNetworkId;
   @Nullable
   public FormattedMessage name;
   public boolean remove;
   public boolean hardMode;
   @Nullable
   public FormattedMessage subtitle;

   @Override
   public int getId() {
      return PACKET_ID;
   }

   @Nonnull
   @Override
   public NetworkChannel getChannel() {
      return NetworkChannel.Default;
   }

   public UpdateBossBar() {
   }

   public UpdateBossBar(int entityNetworkId, @Nullable FormattedMessage name, boolean remove, boolean hardMode, @Nullable FormattedMessage subtitle) {
      this.entityNetworkId = entityNetworkId;
      this.name = name;
      this.remove = remove;
      this.hardMode = hardMode;
      this.subtitle = subtitle;
   }

   /**
    * Shares the other packet's FormattedMessage instances; use clone for independent ones.
    */
   public UpdateBossBar(@Nonnull UpdateBossBar other) {
      this.entityNetworkId = other.entityNetworkId;
      this.name = other.name;
      this.remove = other.remove;
      this.hardMode = other.hardMode;
      this.subtitle = other.subtitle;
   }

   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("UpdateBossBar", offset, (int)mem.byteSize());
      } else {
         // Only the 15-byte header is checked here, not the variable part that follows it.
         long needed = offset + 15L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("UpdateBossBar", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
         }
      }
   }

   /**
    * Bit value 1 of byte 0 marks a present name, and hasSubtitle uses bit value 2 of the same
    * byte.
    */
   public static boolean hasName(@Nonnull MemorySegment mem, int offset) {
      byte b = mem.get(PacketIO.PROTO_BYTE, offset + 0);
      return (b & 1) != 0;
   }

   public static boolean hasSubtitle(@Nonnull MemorySegment mem, int offset) {
      byte b = mem.get(PacketIO.PROTO_BYTE, offset + 0);
      return (b & 2) != 0;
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
   public static UpdateBossBar toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static UpdateBossBar toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static UpdateBossBar toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      int varBase = offset + 15;
      int off = varBase;
      // Nested reads report their end through a cursor, so a private one is created when the
      // caller passes none.
      ReadCursor walkCursor = cursor != null ? cursor : new ReadCursor();
      FormattedMessage nameValue = null;
      if (hasName(mem, offset)) {
         // The name is always first in the variable block, so a present name's slot must be 0.
         requireSlot(mem, offset + 7, off - varBase, "Name");
         nameValue = FormattedMessage.toObject(mem, off, walkCursor);
         off = walkCursor.position;
      } else {
         requireSlot(mem, offset + 7, -1, "Name");
      }

      FormattedMessage subtitleValue = null;
      if (hasSubtitle(mem, offset)) {
         // The subtitle must start where the name ended, or at 0 with no name; a name taking 20
         // bytes makes the expected slot 20 and puts the subtitle at offset + 35.
         requireSlot(mem, offset + 11, off - varBase, "Subtitle");
         subtitleValue = FormattedMessage.toObject(mem, off, walkCursor);
         off = walkCursor.position;
      } else {
         requireSlot(mem, offset + 11, -1, "Subtitle");
      }

      UpdateBossBar result = new UpdateBossBar();
      // The fixed fields sit at set positions, so reading them after the variable part is fine.
      result.entityNetworkId = mem.get(PacketIO.PROTO_INT, offset + 1);
      result.remove = mem.get(PacketIO.PROTO_BOOL, offset + 5);
      result.hardMode = mem.get(PacketIO.PROTO_BOOL, offset + 6);
      result.name = nameValue;
      result.subtitle = subtitleValue;
      if (cursor != null) {
         cursor.position = off;
      }

      return result;
   }

   @Override
   public int serialize(@Nonnull MemorySegment mem, int offset) {
      // The null bits come from the same null checks that decide below whether a slot gets a
      // position or -1, keeping the two in step for toObject.
      byte nullBits0 = 0;
      if (this.name != null) {
         nullBits0 |= 1;
      }

      if (this.subtitle != null) {
         nullBits0 |= 2;
      }

      mem.set(PacketIO.PROTO_BYTE, offset + 0, nullBits0);
      mem.set(PacketIO.PROTO_INT, offset + 1, this.entityNetworkId);
      mem.set(PacketIO.PROTO_BOOL, offset + 5, this.remove);
      mem.set(PacketIO.PROTO_BOOL, offset + 6, this.hardMode);
      int varOffset = offset + 15;
      if (this.name != null) {
         // Slots are relative to the start of the variable block, so subtracting offset and 15
         // gives 0 for the first field.
         mem.set(PacketIO.PROTO_INT, offset + 7, varOffset - offset - 15);
         varOffset += this.name.serialize(mem, varOffset);
      } else {
         mem.set(PacketIO.PROTO_INT, offset + 7, -1);
      }

      if (this.subtitle != null) {
         mem.set(PacketIO.PROTO_INT, offset + 11, varOffset - offset - 15);
         varOffset += this.subtitle.serialize(mem, varOffset);
      } else {
         mem.set(PacketIO.PROTO_INT, offset + 11, -1);
      }

      // The return value covers header and messages, so it should equal computeSize.
      return varOffset - offset;
   }

   @Override
   public int computeSize() {
      int size = 15;
      if (this.name != null) {
         size += this.name.computeSize();
      }
      if (this.subtitle != null) {
         size += this.subtitle.computeSize();
      }

      return size;
   }

   @Override
   public UpdateBossBar clone() {
      UpdateBossBar copy = new UpdateBossBar();
      copy.entityNetworkId = this.entityNetworkId;
      // Unlike the copy constructor, clone gives the copy its own FormattedMessage objects.
      copy.name = this.name != null ? this.name.clone() : null;
      copy.remove = this.remove;
      copy.hardMode = this.hardMode;
      copy.subtitle = this.subtitle != null ? this.subtitle.clone() : null;
      return copy;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof UpdateBossBar other)) {
         return false;
      } else {
         return this.entityNetworkId == other.entityNetworkId
            && Objects.equals(this.name, other.name)
            && this.remove == other.remove
            && this.hardMode == other.hardMode
            && Objects.equals(this.subtitle, other.subtitle);
      }
   }

   @Override
   public int hashCode() {
      return Objects.hash(this.entityNetworkId, this.name, this.remove, this.hardMode, this.subtitle);
   }
}
