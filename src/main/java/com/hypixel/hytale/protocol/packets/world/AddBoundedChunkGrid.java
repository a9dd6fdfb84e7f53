/*
 * Encodes and decodes a fixed 23-byte server-to-client packet on the Chunks channel that describes
 * a bounded chunk grid. The layout is a network id at bytes 0 to 3, three size bytes at 4, 5 and
 * 6, an attached entity id at bytes 7 to 10, and a pivot vector from byte 11 to 22. Static getters
 * read one field at a given offset; toObject checks bounds and the size ranges before building an
 * instance; serialize writes the same offsets back. The read and write paths both enforce sizes of
 * 1 to 4 and pass the pivot through PacketIO.requireFinite, so a value rejected on read is also
 * rejected on write.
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

import org.joml.Vector3fc;

public class AddBoundedChunkGrid implements Packet, ToClientPacket {
  public static final int PACKET_ID = 124;
  
  public static final boolean IS_COMPRESSED = false;
  
  public static final int NULLABLE_BIT_FIELD_SIZE = 0;
  
  public static final int FIXED_BLOCK_SIZE = 23;
  
  public static final int VARIABLE_FIELD_COUNT = 0;
  
  public static final int VARIABLE_BLOCK_START = 23;
  
  /**
   * With no variable fields the maximum size equals the fixed block, which is why computeSize and
   * serialize return 23 as constants.
   */
  public static final int MAX_SIZE = 23;
  
  public int chunkGridNetworkId;
  
  public byte xSize;
  
  public byte ySize;
  
  public byte zSize;
  
  public int attachedEntityNetworkId;
  
  /**
   * Defaults to PacketIO.ZERO_VECTOR3 so a default-constructed packet has a pivot to write; the
   * constructors and clone store the given reference without copying it.
   */
  @Nonnull
  public Vector3fc localPivotPoint = PacketIO.ZERO_VECTOR3;
  
  public int getId() {
    return 124;
  }
  
  @Nonnull
  public NetworkChannel getChannel() {
    return NetworkChannel.Chunks;
  }
  
  public AddBoundedChunkGrid() {}
  
  public AddBoundedChunkGrid(int chunkGridNetworkId, byte xSize, byte ySize, byte zSize, int attachedEntityNetworkId, @Nonnull Vector3fc localPivotPoint) {
    this.chunkGridNetworkId = chunkGridNetworkId;
    this.xSize = xSize;
    this.ySize = ySize;
    this.zSize = zSize;
    this.attachedEntityNetworkId = attachedEntityNetworkId;
    this.localPivotPoint = localPivotPoint;
  }
  
  public AddBoundedChunkGrid(@Nonnull AddBoundedChunkGrid other) {
    this.chunkGridNetworkId = other.chunkGridNetworkId;
    this.xSize = other.xSize;
    this.ySize = other.ySize;
    this.zSize = other.zSize;
    this.attachedEntityNetworkId = other.attachedEntityNetworkId;
    this.localPivotPoint = other.localPivotPoint;
  }
  
  public static void requireBounds(MemorySegment mem, int offset) {
    if (offset < 0)
      throw ProtocolException.invalidOffset("AddBoundedChunkGrid", offset, (int)mem.byteSize()); 
    // Computed as a long so an offset near Integer.MAX_VALUE does not wrap; one check covers every
    // field because the packet has no variable part.
    long needed = offset + 23L;
    if (needed > mem.byteSize())
      throw ProtocolException.bufferTooSmall("AddBoundedChunkGrid", (int)Math.min(needed, 2147483647L), (int)mem.byteSize()); 
  }
  
  public static int getChunkGridNetworkId(MemorySegment mem) {
    return getChunkGridNetworkId(mem, 0);
  }
  
  /**
   * These getters do not call requireBounds, so an offset past the end fails inside
   * MemorySegment.get rather than with a ProtocolException.
   */
  public static int getChunkGridNetworkId(MemorySegment mem, int offset) {
    return mem.get(PacketIO.PROTO_INT, (offset + 0));
  }
  
  public static byte getXSize(MemorySegment mem) {
    return getXSize(mem, 0);
  }
  
  public static byte getXSize(MemorySegment mem, int offset) {
    byte value = mem.get(PacketIO.PROTO_BYTE, (offset + 4));
    // Java bytes are signed, so a raw 0xFF reads as -1 and is rejected along with 0 and anything
    // above 4.
    if (value >= 1 && value <= 4)
      return value; 
    throw ProtocolException.valueOutOfRange("XSize", value, 1.0D, 4.0D);
  }
  
  public static byte getYSize(MemorySegment mem) {
    return getYSize(mem, 0);
  }
  
  public static byte getYSize(MemorySegment mem, int offset) {
    byte value = mem.get(PacketIO.PROTO_BYTE, (offset + 5));
    if (value >= 1 && value <= 4)
      return value; 
    throw ProtocolException.valueOutOfRange("YSize", value, 1.0D, 4.0D);
  }
  
  public static byte getZSize(MemorySegment mem) {
    return getZSize(mem, 0);
  }
  
  public static byte getZSize(MemorySegment mem, int offset) {
    byte value = mem.get(PacketIO.PROTO_BYTE, (offset + 6));
    if (value >= 1 && value <= 4)
      return value; 
    throw ProtocolException.valueOutOfRange("ZSize", value, 1.0D, 4.0D);
  }
  
  public static int getAttachedEntityNetworkId(MemorySegment mem) {
    return getAttachedEntityNetworkId(mem, 0);
  }
  
  public static int getAttachedEntityNetworkId(MemorySegment mem, int offset) {
    return mem.get(PacketIO.PROTO_INT, (offset + 7));
  }
  
  public static Vector3fc getLocalPivotPoint(MemorySegment mem) {
    return getLocalPivotPoint(mem, 0);
  }
  
  @Nonnull
  public static Vector3fc getLocalPivotPoint(MemorySegment mem, int offset) {
    // The three floats fill bytes 11 through 22, ending exactly at the 23-byte fixed block.
    return PacketIO.requireFinite(PacketIO.readVector3f(mem, offset + 11), "LocalPivotPoint");
  }
  
  public static AddBoundedChunkGrid toObject(MemorySegment mem) {
    return toObject(mem, 0, null);
  }
  
  public static AddBoundedChunkGrid toObject(MemorySegment mem, int offset) {
    return toObject(mem, offset, null);
  }
  
  public static AddBoundedChunkGrid toObject(MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
    // The size bytes are checked before the constructor runs, so a bad size throws before any
    // object exists; size bytes of 2, 0 and 3, for example, fail on YSize.
    requireBounds(mem, offset);
    byte v1 = mem.get(PacketIO.PROTO_BYTE, (offset + 4));
    if (v1 < 1 || v1 > 4)
      throw ProtocolException.valueOutOfRange("XSize", v1, 1.0D, 4.0D); 
    byte v2 = mem.get(PacketIO.PROTO_BYTE, (offset + 5));
    if (v2 < 1 || v2 > 4)
      throw ProtocolException.valueOutOfRange("YSize", v2, 1.0D, 4.0D); 
    byte v3 = mem.get(PacketIO.PROTO_BYTE, (offset + 6));
    if (v3 < 1 || v3 > 4)
      throw ProtocolException.valueOutOfRange("ZSize", v3, 1.0D, 4.0D); 
    AddBoundedChunkGrid result = new AddBoundedChunkGrid(mem.get(PacketIO.PROTO_INT, (offset + 0)), v1, v2, v3, mem.get(PacketIO.PROTO_INT, (offset + 7)), PacketIO.requireFinite(PacketIO.readVector3f(mem, offset + 11), "LocalPivotPoint"));
    if (cursor != null)
      cursor.position = offset + 23; 
    return result;
  }
  
  public int serialize(@Nonnull MemorySegment mem, int offset) {
    mem.set(PacketIO.PROTO_INT, (offset + 0), this.chunkGridNetworkId);
    // Each range check comes just before its own write, so a failing size leaves the bytes before
    // it already written into mem.
    if (this.xSize < 1 || this.xSize > 4)
      throw ProtocolException.valueOutOfRange("XSize", this.xSize, 1.0D, 4.0D); 
    mem.set(PacketIO.PROTO_BYTE, (offset + 4), this.xSize);
    if (this.ySize < 1 || this.ySize > 4)
      throw ProtocolException.valueOutOfRange("YSize", this.ySize, 1.0D, 4.0D); 
    mem.set(PacketIO.PROTO_BYTE, (offset + 5), this.ySize);
    if (this.zSize < 1 || this.zSize > 4)
      throw ProtocolException.valueOutOfRange("ZSize", this.zSize, 1.0D, 4.0D); 
    mem.set(PacketIO.PROTO_BYTE, (offset + 6), this.zSize);
    mem.set(PacketIO.PROTO_INT, (offset + 7), this.attachedEntityNetworkId);
    PacketIO.requireFinite(this.localPivotPoint, "LocalPivotPoint");
    PacketIO.writeVector3f(mem, offset + 11, this.localPivotPoint);
    // Returns the byte count written, which is 23 whenever no check throws.
    return 23;
  }
  
  public int computeSize() {
    return 23;
  }
  
  @Nonnull
  public AddBoundedChunkGrid clone() {
    AddBoundedChunkGrid copy = new AddBoundedChunkGrid();
    copy.chunkGridNetworkId = this.chunkGridNetworkId;
    copy.xSize = this.xSize;
    copy.ySize = this.ySize;
    copy.zSize = this.zSize;
    copy.attachedEntityNetworkId = this.attachedEntityNetworkId;
    copy.localPivotPoint = this.localPivotPoint;
    return copy;
  }
  
  public boolean equals(Object obj) {
    if (this == obj)
      return true; 
    if (!(obj instanceof AddBoundedChunkGrid))
      return false; 
    AddBoundedChunkGrid other = (AddBoundedChunkGrid)obj;
    // The pivot is compared with Objects.equals, so its equality follows the vector
    // implementation's equals rather than identity.
    return (this.chunkGridNetworkId == other.chunkGridNetworkId && this.xSize == other.xSize && this.ySize == other.ySize && this.zSize == other.zSize && this.attachedEntityNetworkId == other.attachedEntityNetworkId && Objects.equals(this.localPivotPoint, other.localPivotPoint));
  }
  
  public int hashCode() {
    return Objects.hash(new Object[] { Integer.valueOf(this.chunkGridNetworkId), Byte.valueOf(this.xSize), Byte.valueOf(this.ySize), Byte.valueOf(this.zSize), Integer.valueOf(this.attachedEntityNetworkId), this.localPivotPoint });
  }
}
