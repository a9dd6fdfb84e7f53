/*
 * Encodes and decodes the fixed-size packet a client sends to start an interaction chain. It
 * carries which interaction type fired, the root interaction index, and optionally a target entity
 * and a target block. Every field sits at a fixed offset, so toObject, serialize and computeSize
 * all agree on 22 bytes with no length prefixes. A cursor, when given, is simply moved 22 bytes
 * past the start. clone, equals and hashCode cover the same four fields, and clone copies the
 * block deeply.
 */
package com.hypixel.hytale.protocol.packets.interaction;

import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.NetworkChannel;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.ToServerPacket;
import com.hypixel.hytale.protocol.io.PacketIO;
import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.ReadCursor;

import java.lang.foreign.MemorySegment;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Client-to-server packet that starts an interaction chain. Fixed 22 bytes: null bits at 0 (1 =
 * target block), the interaction type at 1, the root interaction index at 2..5, the target entity's
 * network id at 6..9 (-1 for none) and the target block at 10..21 (zeros when absent).
 */
public class StartInteractionChain implements Packet, ToServerPacket {
   public static final int PACKET_ID = 340;
   public static final boolean IS_COMPRESSED = false;
   public static final int NULLABLE_BIT_FIELD_SIZE = 1;
   public static final int FIXED_BLOCK_SIZE = 22;
   public static final int VARIABLE_FIELD_COUNT = 0;
   public static final int VARIABLE_BLOCK_START = 22;
   public static final int MAX_SIZE = 22;

   @Override
   public int getId() {
      return PACKET_ID;
   }

   @Override
   public NetworkChannel getChannel() {
      return NetworkChannel.Default;
   }

   @Nonnull
   public InteractionType interactionType = InteractionType.Primary;
   public int rootInteraction;
   /**
    * -1 is the default when no entity is targeted. The value is written unchanged as four bytes,
    * so any other id travels as is.
    */
   public int targetEntityId = -1;
   @Nullable
   public BlockPosition targetBlock;

   public StartInteractionChain() {
   }

   public StartInteractionChain(@Nonnull InteractionType interactionType, int rootInteraction, int targetEntityId, @Nullable BlockPosition targetBlock) {
      this.interactionType = interactionType;
      this.rootInteraction = rootInteraction;
      this.targetEntityId = targetEntityId;
      this.targetBlock = targetBlock;
   }

   public static void requireBounds(MemorySegment mem, int offset) {
      if (offset < 0) throw ProtocolException.invalidOffset("StartInteractionChain", offset, (int) mem.byteSize());
      // All 22 bytes are needed even when the target block is absent, because an absent block is
      // still stored as zeros. The long sum keeps offset + 22 from overflowing int.
      long needed = offset + 22L;
      if (needed > mem.byteSize()) throw ProtocolException.bufferTooSmall("StartInteractionChain", (int) Math.min(needed, Integer.MAX_VALUE), (int) mem.byteSize());
   }

   public static StartInteractionChain toObject(MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   public static StartInteractionChain toObject(MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      byte nullBits = mem.get(PacketIO.PROTO_BYTE, offset + 0);
      // InteractionType.fromValue turns byte 1 back into the enum. The block is decoded only when
      // bit 0 of the null bits is set, so the zero filler of an absent block is never read as a
      // position.
      StartInteractionChain result = new StartInteractionChain(
         InteractionType.fromValue(mem.get(PacketIO.PROTO_BYTE, offset + 1)),
         mem.get(PacketIO.PROTO_INT, offset + 2),
         mem.get(PacketIO.PROTO_INT, offset + 6),
         (nullBits & 1) != 0 ? BlockPosition.toObject(mem, offset + 10) : null
      );
      if (cursor != null) cursor.position = offset + 22;
      return result;
   }

   @Override
   public int serialize(@Nonnull MemorySegment mem, int offset) {
      mem.set(PacketIO.PROTO_BYTE, offset + 0, (byte) (this.targetBlock != null ? 1 : 0));
      // The enum is written as its getValue result in one byte, the value that fromValue maps back
      // in toObject.
      mem.set(PacketIO.PROTO_BYTE, offset + 1, (byte) this.interactionType.getValue());
      mem.set(PacketIO.PROTO_INT, offset + 2, this.rootInteraction);
      mem.set(PacketIO.PROTO_INT, offset + 6, this.targetEntityId);
      if (this.targetBlock != null) {
         this.targetBlock.serialize(mem, offset + 10);
      } else {
         // An absent block leaves 12 zero bytes, so the packet is always exactly 22 bytes and
         // carries no leftover buffer content.
         mem.asSlice(offset + 10, 12).fill((byte) 0);
      }

      // The byte count written is the same whichever fields are present.
      return 22;
   }

   @Override
   public int computeSize() {
      return 22;
   }

   @Override
   public StartInteractionChain clone() {
      // The block is cloned so changes to the copy's block leave this packet untouched; the enum
      // and the ints are values and need no copy.
      return new StartInteractionChain(this.interactionType, this.rootInteraction, this.targetEntityId, this.targetBlock != null ? this.targetBlock.clone() : null);
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) return true;
      if (!(obj instanceof StartInteractionChain other)) return false;
      // Interaction type compares by identity, which is exact for enum constants. Objects.equals
      // treats two absent blocks as equal.
      return this.interactionType == other.interactionType
         && this.rootInteraction == other.rootInteraction
         && this.targetEntityId == other.targetEntityId
         && Objects.equals(this.targetBlock, other.targetBlock);
   }

   @Override
   public int hashCode() {
      return Objects.hash(this.interactionType, this.rootInteraction, this.targetEntityId, this.targetBlock);
   }
}
