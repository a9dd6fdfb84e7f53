/*
 * Reads and writes a to-client packet that carries a chunk grid network id, three int coordinates
 * and an array of block damage commands. The layout is a 16-byte fixed block holding four ints at
 * offsets 0, 4, 8 and 12, then a VarInt count, then that many 10-byte command records. The static
 * getters read one field straight from a MemorySegment without building an object. toObject checks
 * bounds, builds the whole packet and can move a ReadCursor past it. serialize and computeSize
 * produce that same layout, so the readers and writers must change together.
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class UpdateBlockDamages implements Packet, ToClientPacket {
  public static final int PACKET_ID = 117;
  public static final boolean IS_COMPRESSED = false;
  public static final int NULLABLE_BIT_FIELD_SIZE = 0;
  public static final int FIXED_BLOCK_SIZE = 16;
  public static final int VARIABLE_FIELD_COUNT = 1;
  public static final int VARIABLE_BLOCK_START = 16;
  /**
   * Equals 16 fixed bytes plus 5 bytes for the count prefix plus 32768 records of 10 bytes: 16 + 5
   * + 327680 = 327701.
   */
  public static final int MAX_SIZE = 327701;

  public int chunkGridNetworkId;
  public int x;
  public int y;
  public int z;

  @Override
  public int getId() {
    return PACKET_ID;
  }

  @Override
  public NetworkChannel getChannel() {
    return NetworkChannel.Chunks;
  }

  /**
   * Defaults to an empty array, so a packet built with the no-arg constructor serializes as 16
   * bytes plus a one-value count prefix.
   */
  @Nonnull public BlockDamageCmd[] cmds = new BlockDamageCmd[0];

  public UpdateBlockDamages() {}

  public UpdateBlockDamages(
      int chunkGridNetworkId, int x, int y, int z, @Nonnull BlockDamageCmd[] cmds) {
    this.chunkGridNetworkId = chunkGridNetworkId;
    this.x = x;
    this.y = y;
    this.z = z;
    this.cmds = cmds;
  }

  public UpdateBlockDamages(@Nonnull UpdateBlockDamages other) {
    this.chunkGridNetworkId = other.chunkGridNetworkId;
    this.x = other.x;
    this.y = other.y;
    this.z = other.z;
    // Copies only the array reference, so both packets share one cmds array; clone copies each
    // element instead.
    this.cmds = other.cmds;
  }

  /**
   * Covers only the 16-byte fixed block; the command array's length is checked separately in
   * getCmds and toObject.
   */
  public static void requireBounds(MemorySegment mem, int offset) {
    if (offset < 0) {
      throw ProtocolException.invalidOffset("UpdateBlockDamages", offset, (int) mem.byteSize());
    } else {
      // The sum is done in long so that an offset near Integer.MAX_VALUE cannot wrap to a negative
      // value and pass the check.
      long needed = (long) offset + 16L;
      if (needed > mem.byteSize()) {
        throw ProtocolException.bufferTooSmall(
            "UpdateBlockDamages",
            (int) Math.min(needed, 2147483647L),
            (int) mem.byteSize());
      }
    }
  }

  public static int getChunkGridNetworkId(MemorySegment mem) {
    return getChunkGridNetworkId(mem, 0);
  }

  public static int getChunkGridNetworkId(MemorySegment mem, int offset) {
    return mem.get(PacketIO.PROTO_INT, offset + 0);
  }

  public static int getX(MemorySegment mem) {
    return getX(mem, 0);
  }

  public static int getX(MemorySegment mem, int offset) {
    return mem.get(PacketIO.PROTO_INT, offset + 4);
  }

  public static int getY(MemorySegment mem) {
    return getY(mem, 0);
  }

  public static int getY(MemorySegment mem, int offset) {
    return mem.get(PacketIO.PROTO_INT, offset + 8);
  }

  public static int getZ(MemorySegment mem) {
    return getZ(mem, 0);
  }

  public static int getZ(MemorySegment mem, int offset) {
    return mem.get(PacketIO.PROTO_INT, offset + 12);
  }

  public static BlockDamageCmd[] getCmds(MemorySegment mem) {
    return getCmds(mem, 0);
  }

  public static BlockDamageCmd[] getCmds(MemorySegment mem, int offset) {
    int pos = offset + 16;
    // The returned long packs the decoded count in its low 32 bits and the prefix byte length in
    // its high 32 bits; -1 marks a malformed VarInt.
    long varIntAndLen = VarInt.getWithLength(mem, pos);
    if (varIntAndLen == -1L) {
      throw ProtocolException.invalidVarInt("Cmds");
    } else {
      int cmdsLen = (int) varIntAndLen;
      if (cmdsLen > 32768) {
        throw ProtocolException.arrayTooLong("Cmds", cmdsLen, 32768);
      } else {
        int cmdsVarLen = (int) (varIntAndLen >>> 32);
        // Checks the whole array up front. For example, 3 commands with a 1-byte prefix at offset
        // 0 need 16 + 1 + 30 = 47 bytes.
        if ((long) (pos + cmdsVarLen) + (long) cmdsLen * 10L > mem.byteSize()) {
          throw ProtocolException.bufferTooSmall(
              "Cmds",
              (int) Math.min((long) (pos + cmdsVarLen) + (long) cmdsLen * 10L, 2147483647L),
              (int) mem.byteSize());
        } else {
          pos += cmdsVarLen;
          BlockDamageCmd[] cmds = new BlockDamageCmd[cmdsLen];

          for (int i = 0; i < cmdsLen; i++) {
            // Records have a fixed 10-byte stride, so element i starts at pos + i * 10 with no
            // per-element length.
            cmds[i] = BlockDamageCmd.toObject(mem, pos + i * 10);
          }

          return cmds;
        }
      }
    }
  }

  public static UpdateBlockDamages toObject(MemorySegment mem) {
    return toObject(mem, 0, null);
  }

  public static UpdateBlockDamages toObject(MemorySegment mem, int offset) {
    return toObject(mem, offset, null);
  }

  public static UpdateBlockDamages toObject(
      MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
    requireBounds(mem, offset);
    int pos = offset + 16;
    // maxEnd tracks the furthest byte read; with a single variable field it ends at the end of the
    // last command record.
    int maxEnd = offset + 16;
    int fieldOffset0 = 0;
    int pos0 = pos + fieldOffset0;
    long cmdsVarAndLen = VarInt.getWithLength(mem, pos0);
    if (cmdsVarAndLen == -1L) {
      throw ProtocolException.invalidVarInt("Cmds");
    } else {
      int cmdsCount = (int) cmdsVarAndLen;
      if (cmdsCount > 32768) {
        throw ProtocolException.arrayTooLong("Cmds", cmdsCount, 32768);
      } else {
        int cmdsPrefixSize = (int) (cmdsVarAndLen >>> 32);
        // pos0 equals pos because the only field offset is 0, so cmdsStart and the bound check
        // both start right after the prefix.
        int cmdsStart = pos + cmdsPrefixSize;
        if ((long) (pos0 + cmdsPrefixSize) + (long) cmdsCount * 10L > mem.byteSize()) {
          throw ProtocolException.bufferTooSmall(
              "Cmds",
              (int) Math.min((long) (pos0 + cmdsPrefixSize) + (long) cmdsCount * 10L, 2147483647L),
              (int) mem.byteSize());
        } else {
          int cmdsIdx = cmdsStart;
          BlockDamageCmd[] cmds = new BlockDamageCmd[cmdsCount];

          for (int i = 0; i < cmdsCount; i++) {
            cmds[i] = BlockDamageCmd.toObject(mem, cmdsIdx);
            cmdsIdx += 10;
          }
          int fieldEnd0 = cmdsIdx - cmdsStart;

          maxEnd = Math.max(maxEnd, cmdsStart + fieldEnd0);
          // totalConsumed is 16 + prefix bytes + 10 * count, e.g. 47 for three commands with a
          // 1-byte prefix.
          int totalConsumed = maxEnd - offset;
          UpdateBlockDamages obj =
              new UpdateBlockDamages(
                  mem.get(PacketIO.PROTO_INT, offset + 0),
                  mem.get(PacketIO.PROTO_INT, offset + 4),
                  mem.get(PacketIO.PROTO_INT, offset + 8),
                  mem.get(PacketIO.PROTO_INT, offset + 12),
                  cmds);
          if (cursor != null) {
            // Leaves the cursor on the first byte after this packet, so a caller can decode
            // whatever follows it.
            cursor.position = offset + totalConsumed;
          }

          return obj;
        }
      }
    }
  }

  @Override
  public int serialize(@Nonnull MemorySegment mem, int offset) {
    mem.set(PacketIO.PROTO_INT, offset + 0, this.chunkGridNetworkId);
    mem.set(PacketIO.PROTO_INT, offset + 4, this.x);
    mem.set(PacketIO.PROTO_INT, offset + 8, this.y);
    mem.set(PacketIO.PROTO_INT, offset + 12, this.z);
    int pos = offset + 16;
    // The four ints are already written when this throws, so on failure the segment holds a
    // partial packet.
    if (this.cmds.length > 32768) {
      throw ProtocolException.arrayTooLong("Cmds", this.cmds.length, 32768);
    } else {
      pos += VarInt.set(mem, pos, this.cmds.length);

      for (BlockDamageCmd item : this.cmds) {
        pos += item.serialize(mem, pos);
      }

      // Returns the number of bytes written, relying on each command's serialize to report its own
      // length.
      return pos - offset;
    }
  }

  @Override
  public int computeSize() {
    int size = 16;
    // Assumes every command takes 10 bytes, the same stride the readers use, so a command that
    // serializes to another size would break both.
    return size + VarInt.size(this.cmds.length) + this.cmds.length * 10;
  }

  @Override
  public UpdateBlockDamages clone() {
    UpdateBlockDamages copy = new UpdateBlockDamages();
    copy.chunkGridNetworkId = this.chunkGridNetworkId;
    copy.x = this.x;
    copy.y = this.y;
    copy.z = this.z;
    // Each command is cloned, so the copy can be changed without affecting the original, unlike
    // the copy constructor.
    copy.cmds = Arrays.stream(this.cmds).map(e -> e.clone()).toArray(BlockDamageCmd[]::new);
    return copy;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    } else if (!(obj instanceof UpdateBlockDamages other)) {
      return false;
    } else {
      return this.chunkGridNetworkId == other.chunkGridNetworkId
          && this.x == other.x
          && this.y == other.y
          && this.z == other.z
          && Arrays.equals((Object[]) this.cmds, (Object[]) other.cmds);
    }
  }

  @Override
  public int hashCode() {
    int result = 1;
    result = 31 * result + Integer.hashCode(this.chunkGridNetworkId);
    result = 31 * result + Integer.hashCode(this.x);
    result = 31 * result + Integer.hashCode(this.y);
    result = 31 * result + Integer.hashCode(this.z);
    // Hashes the same fields that equals compares, with Arrays.hashCode for the commands, so equal
    // packets give equal hashes.
    return 31 * result + Arrays.hashCode(this.cmds);
  }
}
