/*
 * Encodes and decodes a four-byte server-to-client packet on the Chunks channel whose only field
 * is a chunk grid network id, the same kind of id AddBoundedChunkGrid carries at its offset 0.
 * toObject checks bounds before reading the int, while serialize writes it at the given offset and
 * returns 4.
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

public class RemoveChunkGrid implements Packet, ToClientPacket {
  public static final int PACKET_ID = 125;
  
  public static final boolean IS_COMPRESSED = false;
  
  public static final int NULLABLE_BIT_FIELD_SIZE = 0;
  
  public static final int FIXED_BLOCK_SIZE = 4;
  
  public static final int VARIABLE_FIELD_COUNT = 0;
  
  public static final int VARIABLE_BLOCK_START = 4;
  
  public static final int MAX_SIZE = 4;
  
  public int chunkGridNetworkId;
  
  public int getId() {
    return 125;
  }
  
  @Nonnull
  public NetworkChannel getChannel() {
    return NetworkChannel.Chunks;
  }
  
  public RemoveChunkGrid() {}
  
  public RemoveChunkGrid(int chunkGridNetworkId) {
    this.chunkGridNetworkId = chunkGridNetworkId;
  }
  
  public RemoveChunkGrid(@Nonnull RemoveChunkGrid other) {
    this.chunkGridNetworkId = other.chunkGridNetworkId;
  }
  
  public static void requireBounds(MemorySegment mem, int offset) {
    if (offset < 0)
      throw ProtocolException.invalidOffset("RemoveChunkGrid", offset, (int)mem.byteSize()); 
    // Needs four bytes from offset; the sum is a long so a large offset cannot wrap negative, and
    // the reported size is clamped to int.
    long needed = offset + 4L;
    if (needed > mem.byteSize())
      throw ProtocolException.bufferTooSmall("RemoveChunkGrid", (int)Math.min(needed, 2147483647L), (int)mem.byteSize()); 
  }
  
  public static int getChunkGridNetworkId(MemorySegment mem) {
    return getChunkGridNetworkId(mem, 0);
  }
  
  public static int getChunkGridNetworkId(MemorySegment mem, int offset) {
    return mem.get(PacketIO.PROTO_INT, (offset + 0));
  }
  
  public static RemoveChunkGrid toObject(MemorySegment mem) {
    return toObject(mem, 0, null);
  }
  
  public static RemoveChunkGrid toObject(MemorySegment mem, int offset) {
    return toObject(mem, offset, null);
  }
  
  public static RemoveChunkGrid toObject(MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
    requireBounds(mem, offset);
    // Any int is accepted; the id gets no range check on read or on write.
    RemoveChunkGrid result = new RemoveChunkGrid(mem.get(PacketIO.PROTO_INT, (offset + 0)));
    if (cursor != null)
      cursor.position = offset + 4; 
    return result;
  }
  
  public int serialize(@Nonnull MemorySegment mem, int offset) {
    // serialize does not call requireBounds, so the caller must supply at least four writable
    // bytes from offset, the count computeSize reports.
    mem.set(PacketIO.PROTO_INT, (offset + 0), this.chunkGridNetworkId);
    return 4;
  }
  
  public int computeSize() {
    return 4;
  }
  
  @Nonnull
  public RemoveChunkGrid clone() {
    RemoveChunkGrid copy = new RemoveChunkGrid();
    copy.chunkGridNetworkId = this.chunkGridNetworkId;
    return copy;
  }
  
  public boolean equals(Object obj) {
    if (this == obj)
      return true; 
    if (!(obj instanceof RemoveChunkGrid))
      return false; 
    RemoveChunkGrid other = (RemoveChunkGrid)obj;
    return (this.chunkGridNetworkId == other.chunkGridNetworkId);
  }
  
  public int hashCode() {
    // Hashes the same single field that equals compares, so equal packets get equal hash codes.
    return Objects.hash(new Object[] { Integer.valueOf(this.chunkGridNetworkId) });
  }
}
