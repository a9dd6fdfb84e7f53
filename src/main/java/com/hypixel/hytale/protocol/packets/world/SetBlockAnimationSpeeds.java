/*
 * Sends one section's block animation overrides, with the section given by x, y and z in a chunk
 * grid, plus a revision int. The encoding is 20 fixed bytes holding five ints, then a VarInt
 * count, then up to 32768 BlockAnimationSpeedEntry records of exactly 10 bytes each. toObject
 * validates the count against the cap and against the remaining buffer before it allocates, then
 * reads the records at a fixed 10-byte stride. serialize writes the same layout, and computeSize
 * predicts its return value from the entry count alone, so all three depend on that stride.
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
 * Sends the full animation overrides of one section, with the revision they were taken at.
 */
public class SetBlockAnimationSpeeds implements Packet, ToClientPacket {
   public static final int PACKET_ID = 121;
   public static final boolean IS_COMPRESSED = false;
   public static final int NULLABLE_BIT_FIELD_SIZE = 0;
   public static final int FIXED_BLOCK_SIZE = 20;
   public static final int VARIABLE_FIELD_COUNT = 1;
   public static final int VARIABLE_BLOCK_START = 20;
   /**
    * Equals 20 + 5 + 32768 * 10: the header, a count prefix of up to five bytes, and the largest
    * allowed array.
    */
   public static final int MAX_SIZE = 327705;
   public int chunkGridNetworkId;
   public int x;
   public int y;
   public int z;
   /**
    * The revision is carried as a plain int at offset 16, and this class never compares or orders
    * it.
    */
   public int revision;
   @Nonnull
   public BlockAnimationSpeedEntry[] entries = new BlockAnimationSpeedEntry[0];

   @Override
   public int getId() {
      return PACKET_ID;
   }

   @Nonnull
   @Override
   public NetworkChannel getChannel() {
      return NetworkChannel.Chunks;
   }

   public SetBlockAnimationSpeeds() {
   }

   public SetBlockAnimationSpeeds(int chunkGridNetworkId, int x, int y, int z, int revision, @Nonnull BlockAnimationSpeedEntry[] entries) {
      this.chunkGridNetworkId = chunkGridNetworkId;
      this.x = x;
      this.y = y;
      this.z = z;
      this.revision = revision;
      this.entries = entries;
   }

   public SetBlockAnimationSpeeds(@Nonnull SetBlockAnimationSpeeds other) {
      this.chunkGridNetworkId = other.chunkGridNetworkId;
      this.x = other.x;
      this.y = other.y;
      this.z = other.z;
      this.revision = other.revision;
      // The copy shares the same entries array with the source, while clone copies each element.
      this.entries = other.entries;
   }

   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("SetBlockAnimationSpeeds", offset, (int)mem.byteSize());
      } else {
         // The sum is done in long so that an offset close to Integer.MAX_VALUE can't overflow and
         // pass the check.
         long needed = offset + 20L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("SetBlockAnimationSpeeds", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
         }
      }
   }

   @Nonnull
   public static SetBlockAnimationSpeeds toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static SetBlockAnimationSpeeds toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static SetBlockAnimationSpeeds toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      int varBase = offset + 20;
      int off = varBase;
      BlockAnimationSpeedEntry[] entriesValue;
      // The low 32 bits hold the entry count and the high 32 bits hold the prefix width, and -1
      // means the VarInt could not be decoded.
      long entriesCount = VarInt.getWithLength(mem, off);
      if (entriesCount == -1L) {
         throw ProtocolException.invalidVarInt("Entries");
      }

      int entriesLen = (int)entriesCount;
      // A count over 32768 is rejected here, before any allocation based on it.
      if (entriesLen > 32768) {
         throw ProtocolException.arrayTooLong("Entries", entriesLen, 32768);
      }

      off += (int)(entriesCount >>> 32);
      // Every entry takes at least 10 bytes, so a count the buffer cannot hold fails before allocation.
      if (off + entriesLen * 10L > mem.byteSize()) {
         throw ProtocolException.bufferTooSmall("Entries", (int)Math.min(off + entriesLen * 10L, 2147483647L), (int)mem.byteSize());
      }

      entriesValue = new BlockAnimationSpeedEntry[entriesLen];
      for (int i = 0; i < entriesLen; i++) {
         // Each entry is read at a fixed 10-byte stride with no cursor, so
         // BlockAnimationSpeedEntry must encode to exactly 10 bytes for the following entries to
         // line up.
         BlockAnimationSpeedEntry item = BlockAnimationSpeedEntry.toObject(mem, off);
         off += 10;
         entriesValue[i] = item;
      }

      SetBlockAnimationSpeeds result = new SetBlockAnimationSpeeds();
      // The fixed layout is chunkGridNetworkId at 0, x at 4, y at 8, z at 12 and revision at 16.
      result.chunkGridNetworkId = mem.get(PacketIO.PROTO_INT, offset + 0);
      result.x = mem.get(PacketIO.PROTO_INT, offset + 4);
      result.y = mem.get(PacketIO.PROTO_INT, offset + 8);
      result.z = mem.get(PacketIO.PROTO_INT, offset + 12);
      result.revision = mem.get(PacketIO.PROTO_INT, offset + 16);
      result.entries = entriesValue;
      if (cursor != null) {
         // The cursor ends just after the last entry, where the packet ends.
         cursor.position = off;
      }

      return result;
   }

   @Override
   public int serialize(@Nonnull MemorySegment mem, int offset) {
      mem.set(PacketIO.PROTO_INT, offset + 0, this.chunkGridNetworkId);
      mem.set(PacketIO.PROTO_INT, offset + 4, this.x);
      mem.set(PacketIO.PROTO_INT, offset + 8, this.y);
      mem.set(PacketIO.PROTO_INT, offset + 12, this.z);
      mem.set(PacketIO.PROTO_INT, offset + 16, this.revision);
      int varOffset = offset + 20;
      // The five header ints are written before this check, so a throw leaves them in the buffer.
      if (this.entries.length > 32768) {
         throw ProtocolException.arrayTooLong("Entries", this.entries.length, 32768);
      }

      varOffset += VarInt.set(mem, varOffset, this.entries.length);
      for (BlockAnimationSpeedEntry item : this.entries) {
         item.serialize(mem, varOffset);
         varOffset += 10;
      }

      return varOffset - offset;
   }

   @Override
   public int computeSize() {
      int size = 20;
      // For example, 2 entries with a one-byte count give 20 + 1 + 20 = 41 bytes.
      size += VarInt.size(this.entries.length) + this.entries.length * 10;

      return size;
   }

   @Override
   public SetBlockAnimationSpeeds clone() {
      SetBlockAnimationSpeeds copy = new SetBlockAnimationSpeeds();
      copy.chunkGridNetworkId = this.chunkGridNetworkId;
      copy.x = this.x;
      copy.y = this.y;
      copy.z = this.z;
      copy.revision = this.revision;
      // Each entry is cloned, so changing the copy's entries leaves this packet unchanged.
      copy.entries = Arrays.stream(this.entries).map(item -> item.clone()).toArray(BlockAnimationSpeedEntry[]::new);
      return copy;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof SetBlockAnimationSpeeds other)) {
         return false;
      } else {
         // Entries are compared in order, with BlockAnimationSpeedEntry.equals.
         return this.chunkGridNetworkId == other.chunkGridNetworkId
            && this.x == other.x
            && this.y == other.y
            && this.z == other.z
            && this.revision == other.revision
            && Arrays.equals(this.entries, other.entries);
      }
   }

   @Override
   public int hashCode() {
      int result = 1;
      result = 31 * result + Objects.hashCode(this.chunkGridNetworkId);
      result = 31 * result + Objects.hashCode(this.x);
      result = 31 * result + Objects.hashCode(this.y);
      result = 31 * result + Objects.hashCode(this.z);
      result = 31 * result + Objects.hashCode(this.revision);
      // Arrays.hashCode follows the element hashes, in line with the Arrays.equals used above.
      result = 31 * result + Arrays.hashCode(this.entries);
      return result;
   }
}
