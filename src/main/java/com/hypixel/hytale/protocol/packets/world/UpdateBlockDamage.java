/*
 * Encodes and decodes packet 116, sent on the Chunks channel, as one fixed 24-byte block. It holds
 * an int grid id at byte 0, a BlockPosition taking bytes 4 to 15, and the health and delta floats
 * at 16 and 20. There is no null bitfield or variable part, so computeSize and MAX_SIZE are both
 * 24 and the read cursor always lands 24 bytes past the start. Both floats pass through
 * PacketIO.requireFinite on the way in and on the way out.
 */
package com.hypixel.hytale.protocol.packets.world;

import com.hypixel.hytale.protocol.BlockPosition;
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
 * Sends the damage state of one block: its world position, its health and the change that led there.
 */
public class UpdateBlockDamage implements Packet, ToClientPacket {
   public static final int PACKET_ID = 116;
   public static final boolean IS_COMPRESSED = false;
   public static final int NULLABLE_BIT_FIELD_SIZE = 0;
   public static final int FIXED_BLOCK_SIZE = 24;
   public static final int VARIABLE_FIELD_COUNT = 0;
   public static final int VARIABLE_BLOCK_START = 24;
   public static final int MAX_SIZE = 24;
   public int chunkGridNetworkId;
   @Nonnull
   public BlockPosition position = new BlockPosition();
   public float health;
   public float delta;

   @Override
   public int getId() {
      return PACKET_ID;
   }

   @Nonnull
   @Override
   public NetworkChannel getChannel() {
      return NetworkChannel.Chunks;
   }

   public UpdateBlockDamage() {
   }

   public UpdateBlockDamage(int chunkGridNetworkId, @Nonnull BlockPosition position, float health, float delta) {
      this.chunkGridNetworkId = chunkGridNetworkId;
      this.position = position;
      this.health = health;
      this.delta = delta;
   }

   public UpdateBlockDamage(@Nonnull UpdateBlockDamage other) {
      this.chunkGridNetworkId = other.chunkGridNetworkId;
      // Shares the other packet's BlockPosition instance, while clone makes its own copy. A change
      // to that position is seen by both packets made this way.
      this.position = other.position;
      this.health = other.health;
      this.delta = other.delta;
   }

   /**
    * Requires all 24 bytes from the start. The long sum keeps a large start from wrapping, and the
    * reported need is clamped to int range.
    */
   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("UpdateBlockDamage", offset, (int)mem.byteSize());
      } else {
         long needed = offset + 24L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("UpdateBlockDamage", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
         }
      }
   }

   @Nonnull
   public static UpdateBlockDamage toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static UpdateBlockDamage toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static UpdateBlockDamage toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      int varBase = offset + 24;
      int off = varBase;
      UpdateBlockDamage result = new UpdateBlockDamage();
      result.chunkGridNetworkId = mem.get(PacketIO.PROTO_INT, offset + 0);
      // BlockPosition reads its own bytes from offset + 4, and the health slot at 16 leaves it 12
      // bytes.
      result.position = BlockPosition.toObject(mem, offset + 4);
      result.health = PacketIO.requireFinite(mem.get(PacketIO.PROTO_FLOAT, offset + 16), "Health");
      result.delta = PacketIO.requireFinite(mem.get(PacketIO.PROTO_FLOAT, offset + 20), "Delta");
      if (cursor != null) {
         cursor.position = off;
      }

      return result;
   }

   @Override
   public int serialize(@Nonnull MemorySegment mem, int offset) {
      mem.set(PacketIO.PROTO_INT, offset + 0, this.chunkGridNetworkId);
      this.position.serialize(mem, offset + 4);
      // Runs after the id and position are already in the segment. If requireFinite throws here,
      // those earlier bytes stay written.
      PacketIO.requireFinite(this.health, "Health");
      mem.set(PacketIO.PROTO_FLOAT, offset + 16, this.health);
      PacketIO.requireFinite(this.delta, "Delta");
      mem.set(PacketIO.PROTO_FLOAT, offset + 20, this.delta);
      int varOffset = offset + 24;
      // Always 24, matching computeSize, so the next item starts 24 bytes after offset.
      return varOffset - offset;
   }

   @Override
   public int computeSize() {
      int size = 24;

      return size;
   }

   @Override
   public UpdateBlockDamage clone() {
      UpdateBlockDamage copy = new UpdateBlockDamage();
      copy.chunkGridNetworkId = this.chunkGridNetworkId;
      copy.position = this.position.clone();
      copy.health = this.health;
      copy.delta = this.delta;
      return copy;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof UpdateBlockDamage other)) {
         return false;
      } else {
         // Position is compared with its own equals, not by reference, so a deep clone still
         // compares equal.
         return this.chunkGridNetworkId == other.chunkGridNetworkId
            && Objects.equals(this.position, other.position)
            && this.health == other.health
            && this.delta == other.delta;
      }
   }

   @Override
   public int hashCode() {
      return Objects.hash(this.chunkGridNetworkId, this.position, this.health, this.delta);
   }
}
