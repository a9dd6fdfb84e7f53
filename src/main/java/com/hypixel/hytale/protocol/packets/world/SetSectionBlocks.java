/*
 * Builds the outgoing packet 300 on the Chunks channel for one section. It writes four ints at
 * bytes 0, 4, 8 and 12, then a VarInt count and that many four-byte block ids. Only the write side
 * is here: serialize fills a segment the caller sized with computeSize.
 */
package com.hypixel.hytale.protocol.packets.world;

import com.hypixel.hytale.protocol.NetworkChannel;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.ToClientPacket;
import com.hypixel.hytale.protocol.io.PacketIO;
import com.hypixel.hytale.protocol.io.VarInt;

import java.lang.foreign.MemorySegment;

import javax.annotation.Nonnull;

/**
 * Sends the block ids of one 32x32x32 section, by block index (y * 1024 + z * 32 + x); none for a section of air.
 */
public class SetSectionBlocks implements Packet, ToClientPacket {
   public static final int PACKET_ID = 300;
   public int chunkGridNetworkId;
   public int x;
   public int y;
   public int z;
   @Nonnull
   public int[] blocks;

   public SetSectionBlocks(int chunkGridNetworkId, int x, int y, int z, @Nonnull int[] blocks) {
      this.chunkGridNetworkId = chunkGridNetworkId;
      this.x = x;
      this.y = y;
      this.z = z;
      this.blocks = blocks;
   }

   @Override
   public int getId() {
      return PACKET_ID;
   }

   @Nonnull
   @Override
   public NetworkChannel getChannel() {
      return NetworkChannel.Chunks;
   }

   @Override
   public int serialize(@Nonnull MemorySegment mem, int offset) {
      mem.set(PacketIO.PROTO_INT, offset + 0, this.chunkGridNetworkId);
      mem.set(PacketIO.PROTO_INT, offset + 4, this.x);
      mem.set(PacketIO.PROTO_INT, offset + 8, this.y);
      mem.set(PacketIO.PROTO_INT, offset + 12, this.z);
      int varOffset = offset + 16;
      // An empty array writes just the count, which is how an all-air section is sent.
      varOffset += VarInt.set(mem, varOffset, this.blocks.length);
      for (int block : this.blocks) {
         mem.set(PacketIO.PROTO_INT, varOffset, block);
         varOffset += 4;
      }

      return varOffset - offset;
   }

   @Override
   public int computeSize() {
      // Must agree byte for byte with serialize: 16 fixed bytes, plus the count's own VarInt
      // length, plus 4 per id. For a full section of 32768 ids the id bytes alone are 131072.
      return 16 + VarInt.size(this.blocks.length) + this.blocks.length * 4;
   }
}
