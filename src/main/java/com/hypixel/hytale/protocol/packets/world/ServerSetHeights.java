/*
 * Tells the client new heights for several columns of one chunk column, given by columnX and
 * columnZ. The encoding is 12 fixed bytes holding three ints, then a VarInt count, then up to 1024
 * SetHeightCmd records of exactly 6 bytes each. toObject checks the count against the cap and the
 * remaining buffer before it allocates, then reads the records at a fixed stride. serialize,
 * computeSize and the reader all assume the same 6-byte stride, so the three must stay in step if
 * SetHeightCmd changes.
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
 * Sends new heights for several columns of one heightmap chunk.
 */
public class ServerSetHeights implements Packet, ToClientPacket {
   public static final int PACKET_ID = 119;
   public static final boolean IS_COMPRESSED = false;
   public static final int NULLABLE_BIT_FIELD_SIZE = 0;
   public static final int FIXED_BLOCK_SIZE = 12;
   public static final int VARIABLE_FIELD_COUNT = 1;
   public static final int VARIABLE_BLOCK_START = 12;
   /**
    * Equals 12 + 5 + 1024 * 6: the header, a count prefix of up to five bytes, and the largest
    * allowed array.
    */
   public static final int MAX_SIZE = 6161;
   public int chunkGridNetworkId;
   public int columnX;
   public int columnZ;
   @Nonnull
   public SetHeightCmd[] cmds = new SetHeightCmd[0];

   @Override
   public int getId() {
      return PACKET_ID;
   }

   @Nonnull
   @Override
   public NetworkChannel getChannel() {
      return NetworkChannel.Chunks;
   }

   public ServerSetHeights() {
   }

   public ServerSetHeights(int chunkGridNetworkId, int columnX, int columnZ, @Nonnull SetHeightCmd[] cmds) {
      this.chunkGridNetworkId = chunkGridNetworkId;
      this.columnX = columnX;
      this.columnZ = columnZ;
      this.cmds = cmds;
   }

   public ServerSetHeights(@Nonnull ServerSetHeights other) {
      this.chunkGridNetworkId = other.chunkGridNetworkId;
      this.columnX = other.columnX;
      this.columnZ = other.columnZ;
      // The copy shares the same cmds array and its elements with the source, while clone copies
      // each entry.
      this.cmds = other.cmds;
   }

   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("ServerSetHeights", offset, (int)mem.byteSize());
      } else {
         long needed = offset + 12L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("ServerSetHeights", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
         }
      }
   }

   @Nonnull
   public static ServerSetHeights toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static ServerSetHeights toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static ServerSetHeights toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      int varBase = offset + 12;
      int off = varBase;
      SetHeightCmd[] cmdsValue;
      // The low 32 bits hold the count and the high 32 bits hold the prefix width, and -1 marks a
      // VarInt that could not be read.
      long cmdsCount = VarInt.getWithLength(mem, off);
      if (cmdsCount == -1L) {
         throw ProtocolException.invalidVarInt("Cmds");
      }

      int cmdsLen = (int)cmdsCount;
      // The cap is enforced before the array is allocated, so a huge count can't force a large
      // allocation.
      if (cmdsLen > 1024) {
         throw ProtocolException.arrayTooLong("Cmds", cmdsLen, 1024);
      }

      // This skips only the prefix bytes and leaves off on the first record.
      off += (int)(cmdsCount >>> 32);
      // Every entry takes at least 6 bytes, so a count the buffer cannot hold fails before allocation.
      if (off + cmdsLen * 6L > mem.byteSize()) {
         throw ProtocolException.bufferTooSmall("Cmds", (int)Math.min(off + cmdsLen * 6L, 2147483647L), (int)mem.byteSize());
      }

      cmdsValue = new SetHeightCmd[cmdsLen];
      for (int i = 0; i < cmdsLen; i++) {
         // No cursor is passed, and off moves by exactly 6 each time, so a SetHeightCmd that
         // encoded to any other size would throw every later record out of line.
         SetHeightCmd item = SetHeightCmd.toObject(mem, off);
         off += 6;
         cmdsValue[i] = item;
      }

      ServerSetHeights result = new ServerSetHeights();
      // The header ints are read by absolute offset, so reading them after the array gives the
      // same values.
      result.chunkGridNetworkId = mem.get(PacketIO.PROTO_INT, offset + 0);
      result.columnX = mem.get(PacketIO.PROTO_INT, offset + 4);
      result.columnZ = mem.get(PacketIO.PROTO_INT, offset + 8);
      result.cmds = cmdsValue;
      // The cursor ends just after the last record.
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
      // The three header ints are already written when this check throws, so a failed call leaves
      // part of the buffer changed.
      if (this.cmds.length > 1024) {
         throw ProtocolException.arrayTooLong("Cmds", this.cmds.length, 1024);
      }

      // VarInt.set returns the number of bytes it wrote, which moves the write position onto the
      // first record.
      varOffset += VarInt.set(mem, varOffset, this.cmds.length);
      for (SetHeightCmd item : this.cmds) {
         item.serialize(mem, varOffset);
         varOffset += 6;
      }

      return varOffset - offset;
   }

   @Override
   public int computeSize() {
      int size = 12;
      // For example, 3 commands with a one-byte count give 12 + 1 + 18 = 31 bytes, the same as
      // serialize returns.
      size += VarInt.size(this.cmds.length) + this.cmds.length * 6;

      return size;
   }

   @Override
   public ServerSetHeights clone() {
      ServerSetHeights copy = new ServerSetHeights();
      copy.chunkGridNetworkId = this.chunkGridNetworkId;
      copy.columnX = this.columnX;
      copy.columnZ = this.columnZ;
      copy.cmds = Arrays.stream(this.cmds).map(item -> item.clone()).toArray(SetHeightCmd[]::new);
      return copy;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof ServerSetHeights other)) {
         return false;
      } else {
         // Arrays.equals compares the elements with SetHeightCmd.equals, in order.
         return this.chunkGridNetworkId == other.chunkGridNetworkId
            && this.columnX == other.columnX
            && this.columnZ == other.columnZ
            && Arrays.equals(this.cmds, other.cmds);
      }
   }

   @Override
   public int hashCode() {
      // Arrays.hashCode works from the element hashes, so it matches the element-wise equals
      // above.
      int result = 1;
      result = 31 * result + Objects.hashCode(this.chunkGridNetworkId);
      result = 31 * result + Objects.hashCode(this.columnX);
      result = 31 * result + Objects.hashCode(this.columnZ);
      result = 31 * result + Arrays.hashCode(this.cmds);
      return result;
   }
}
