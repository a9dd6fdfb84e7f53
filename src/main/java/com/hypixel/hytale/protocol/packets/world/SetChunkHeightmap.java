/*
 * Sends a chunk column's whole heightmap, given by columnX and columnZ within a chunk grid. The
 * encoding is 12 fixed bytes holding three ints, then a VarInt count, then that many 4-byte ints.
 * toObject checks the count against a cap of 1024 and against the remaining buffer before it
 * allocates, then copies the ints in order. serialize writes the same layout, and computeSize
 * predicts its length from the array length alone.
 */
package com.hypixel.hytale.protocol.packets.world;

import com.hypixel.hytale.protocol.NetworkChannel;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.ToClientPacket;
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
 * Sends the whole heightmap of one chunk column: 1024 heights, z * 32 + x, Integer.MIN_VALUE for an
 * empty column.
 */
public class SetChunkHeightmap implements Packet, ToClientPacket {
   public static final int PACKET_ID = 120;
   public static final boolean IS_COMPRESSED = false;
   public static final int NULLABLE_BIT_FIELD_SIZE = 0;
   public static final int FIXED_BLOCK_SIZE = 12;
   public static final int VARIABLE_FIELD_COUNT = 1;
   public static final int VARIABLE_BLOCK_START = 12;
   /**
    * Equals 12 + 5 + 1024 * 4: the header, a count prefix of up to five bytes, and a full array of
    * heights.
    */
   public static final int MAX_SIZE = 4113;
   public int chunkGridNetworkId;
   public int columnX;
   public int columnZ;
   @Nonnull
   public int[] heights = new int[0];

   @Override
   public int getId() {
      return PACKET_ID;
   }

   @Nonnull
   @Override
   public NetworkChannel getChannel() {
      return NetworkChannel.Chunks;
   }

   public SetChunkHeightmap() {
   }

   public SetChunkHeightmap(int chunkGridNetworkId, int columnX, int columnZ, @Nonnull int[] heights) {
      this.chunkGridNetworkId = chunkGridNetworkId;
      this.columnX = columnX;
      this.columnZ = columnZ;
      this.heights = heights;
   }

   public SetChunkHeightmap(@Nonnull SetChunkHeightmap other) {
      this.chunkGridNetworkId = other.chunkGridNetworkId;
      this.columnX = other.columnX;
      this.columnZ = other.columnZ;
      // The copy shares the same heights array with the source, while clone copies it.
      this.heights = other.heights;
   }

   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("SetChunkHeightmap", offset, (int)mem.byteSize());
      } else {
         // The sum is done in long so that a large offset can't overflow and pass the check.
         long needed = offset + 12L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("SetChunkHeightmap", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
         }
      }
   }

   @Nonnull
   public static SetChunkHeightmap toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static SetChunkHeightmap toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static SetChunkHeightmap toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      int varBase = offset + 12;
      int off = varBase;
      int[] heightsValue;
      // The low 32 bits hold the count and the high 32 bits hold the prefix width, and -1 marks a
      // VarInt that could not be read.
      long heightsCount = VarInt.getWithLength(mem, off);
      if (heightsCount == -1L) {
         throw ProtocolException.invalidVarInt("Heights");
      }

      int heightsLen = (int)heightsCount;
      // The cap of 1024 is enforced before the int array is allocated.
      if (heightsLen > 1024) {
         throw ProtocolException.arrayTooLong("Heights", heightsLen, 1024);
      }

      // This skips only the prefix bytes, leaving off on the first height.
      off += (int)(heightsCount >>> 32);
      // Every entry takes at least 4 bytes, so a count the buffer cannot hold fails before allocation.
      if (off + heightsLen * 4L > mem.byteSize()) {
         throw ProtocolException.bufferTooSmall("Heights", (int)Math.min(off + heightsLen * 4L, 2147483647L), (int)mem.byteSize());
      }

      heightsValue = new int[heightsLen];
      for (int i = 0; i < heightsLen; i++) {
         // The heights are read in order at a 4-byte stride, so index i comes from off + 4 * i
         // after the prefix.
         int item = mem.get(PacketIO.PROTO_INT, off);
         off += 4;
         heightsValue[i] = item;
      }

      SetChunkHeightmap result = new SetChunkHeightmap();
      // The header ints are read by absolute offset, so reading them after the array gives the
      // same values.
      result.chunkGridNetworkId = mem.get(PacketIO.PROTO_INT, offset + 0);
      result.columnX = mem.get(PacketIO.PROTO_INT, offset + 4);
      result.columnZ = mem.get(PacketIO.PROTO_INT, offset + 8);
      result.heights = heightsValue;
      if (cursor != null) {
         cursor.position = off;
      }

      return result;
   }

   @Override
   public int serialize(@Nonnull MemorySegment mem, int offset) {
      mem.set(PacketIO.PROTO_INT, offset + 0, this.chunkGridNetworkId);
      mem.set(PacketIO.PROTO_INT, offset + 4, this.columnX);
      mem.set(PacketIO.PROTO_INT, offset + 8, this.columnZ);
      int varOffset = offset + 12;
      // The header is already written when this check throws, so a failed call leaves the first 12
      // bytes changed.
      if (this.heights.length > 1024) {
         throw ProtocolException.arrayTooLong("Heights", this.heights.length, 1024);
      }

      varOffset += VarInt.set(mem, varOffset, this.heights.length);
      for (int item : this.heights) {
         mem.set(PacketIO.PROTO_INT, varOffset, item);
         varOffset += 4;
      }

      return varOffset - offset;
   }

   @Override
   public int computeSize() {
      int size = 12;
      // A full map is 12 + VarInt.size(1024) + 4096 bytes, and an empty array is 12 plus the
      // prefix for zero.
      size += VarInt.size(this.heights.length) + this.heights.length * 4;

      return size;
   }

   @Override
   public SetChunkHeightmap clone() {
      SetChunkHeightmap copy = new SetChunkHeightmap();
      copy.chunkGridNetworkId = this.chunkGridNetworkId;
      copy.columnX = this.columnX;
      copy.columnZ = this.columnZ;
      // Arrays.copyOf gives the copy its own array, so later edits to either heightmap do not
      // affect the other.
      copy.heights = Arrays.copyOf(this.heights, this.heights.length);
      return copy;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof SetChunkHeightmap other)) {
         return false;
      } else {
         return this.chunkGridNetworkId == other.chunkGridNetworkId
            && this.columnX == other.columnX
            && this.columnZ == other.columnZ
            && Arrays.equals(this.heights, other.heights);
      }
   }

   @Override
   public int hashCode() {
      int result = 1;
      result = 31 * result + Objects.hashCode(this.chunkGridNetworkId);
      result = 31 * result + Objects.hashCode(this.columnX);
      result = 31 * result + Objects.hashCode(this.columnZ);
      // Arrays.hashCode is based on the contents, in line with the Arrays.equals above.
      result = 31 * result + Arrays.hashCode(this.heights);
      return result;
   }
}
