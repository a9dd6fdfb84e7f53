/*
 * Tells the client the new height of one column, given by x and z within the chunk grid named by
 * chunkGridNetworkId. The packet is a fixed 16-byte record of four ints with no variable part.
 * requireBounds checks the whole packet, so toObject can read all four fields directly. When a
 * ReadCursor is given, toObject moves it to the end of the record. serialize writes the fields at
 * the same four offsets and always returns 16.
 */
package com.hypixel.hytale.protocol.packets.world;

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
 * Sends the new height of one heightmap column at world x, z.
 */
public class ServerSetHeight implements Packet, ToClientPacket {
   public static final int PACKET_ID = 118;
   public static final boolean IS_COMPRESSED = false;
   public static final int NULLABLE_BIT_FIELD_SIZE = 0;
   /**
    * The 16 bytes are four 4-byte ints, and with no variable fields the maximum size equals this
    * fixed size.
    */
   public static final int FIXED_BLOCK_SIZE = 16;
   public static final int VARIABLE_FIELD_COUNT = 0;
   public static final int VARIABLE_BLOCK_START = 16;
   public static final int MAX_SIZE = 16;
   public int chunkGridNetworkId;
   public int x;
   public int z;
   public int height;

   @Override
   public int getId() {
      return PACKET_ID;
   }

   @Nonnull
   @Override
   public NetworkChannel getChannel() {
      // Every packet in this group is sent on the Chunks channel.
      return NetworkChannel.Chunks;
   }

   public ServerSetHeight() {
   }

   public ServerSetHeight(int chunkGridNetworkId, int x, int z, int height) {
      this.chunkGridNetworkId = chunkGridNetworkId;
      this.x = x;
      this.z = z;
      this.height = height;
   }

   /**
    * Every field is a primitive, so this copy is fully independent of the source, just like clone.
    */
   public ServerSetHeight(@Nonnull ServerSetHeight other) {
      this.chunkGridNetworkId = other.chunkGridNetworkId;
      this.x = other.x;
      this.z = other.z;
      this.height = other.height;
   }

   /**
    * Because the packet has no variable part, this one check covers every byte toObject reads.
    */
   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("ServerSetHeight", offset, (int)mem.byteSize());
      } else {
         // The sum is done in long so that a large offset can't wrap around and pass the
         // comparison.
         long needed = offset + 16L;
         if (needed > mem.byteSize()) {
            // The reported size is clamped to Integer.MAX_VALUE, because needed can go past the
            // int range.
            throw ProtocolException.bufferTooSmall("ServerSetHeight", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
         }
      }
   }

   @Nonnull
   public static ServerSetHeight toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static ServerSetHeight toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static ServerSetHeight toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      // varBase is the end of the record, which is where the cursor is left for a caller reading
      // the next item.
      int varBase = offset + 16;
      int off = varBase;
      ServerSetHeight result = new ServerSetHeight();
      // The layout is chunkGridNetworkId at 0, x at 4, z at 8 and height at 12.
      result.chunkGridNetworkId = mem.get(PacketIO.PROTO_INT, offset + 0);
      result.x = mem.get(PacketIO.PROTO_INT, offset + 4);
      result.z = mem.get(PacketIO.PROTO_INT, offset + 8);
      result.height = mem.get(PacketIO.PROTO_INT, offset + 12);
      if (cursor != null) {
         cursor.position = off;
      }

      return result;
   }

   @Override
   public int serialize(@Nonnull MemorySegment mem, int offset) {
      mem.set(PacketIO.PROTO_INT, offset + 0, this.chunkGridNetworkId);
      mem.set(PacketIO.PROTO_INT, offset + 4, this.x);
      mem.set(PacketIO.PROTO_INT, offset + 8, this.z);
      mem.set(PacketIO.PROTO_INT, offset + 12, this.height);
      int varOffset = offset + 16;
      return varOffset - offset;
   }

   @Override
   public int computeSize() {
      // The size never depends on the field values.
      int size = 16;

      return size;
   }

   @Override
   public ServerSetHeight clone() {
      ServerSetHeight copy = new ServerSetHeight();
      copy.chunkGridNetworkId = this.chunkGridNetworkId;
      copy.x = this.x;
      copy.z = this.z;
      copy.height = this.height;
      return copy;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof ServerSetHeight other)) {
         return false;
      } else {
         // Two packets are equal only when all four ints match.
         return this.chunkGridNetworkId == other.chunkGridNetworkId
            && this.x == other.x
            && this.z == other.z
            && this.height == other.height;
      }
   }

   @Override
   public int hashCode() {
      // Objects.hash boxes the four ints, so the hash follows the same fields that equals
      // compares.
      return Objects.hash(this.chunkGridNetworkId, this.x, this.z, this.height);
   }
}
