/*
 * Encodes and decodes one map chunk's image update in a flat binary layout: byte 0 holds presence
 * bits, bytes 1 to 4 hold chunkX, bytes 5 to 8 hold chunkZ, and an optional image follows from
 * byte 9. toObject checks that the fixed block fits, reads the image only when bit 0 is set, then
 * reads the coordinates. serialize writes the same layout, and computeSize gives the length
 * serialize will write. The decoder can share a ReadCursor with an enclosing reader, so that
 * reader learns where this packet ended.
 */
package com.hypixel.hytale.protocol.packets.worldmap;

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
 * Sets or, with no image, drops the world map image of one map chunk.
 */
public class SetWorldMapImage implements Packet, ToClientPacket {
   public static final int PACKET_ID = 310;
   public static final boolean IS_COMPRESSED = false;
   public static final int NULLABLE_BIT_FIELD_SIZE = 1;
   public static final int FIXED_BLOCK_SIZE = 9;
   public static final int VARIABLE_FIELD_COUNT = 1;
   public static final int VARIABLE_BLOCK_START = 9;
   public static final int MAX_SIZE = 16384022;
   public int chunkX;
   public int chunkZ;
   @Nullable
   public MapImage image;

   @Override
   public int getId() {
      return PACKET_ID;
   }

   @Nonnull
   @Override
   public NetworkChannel getChannel() {
      return NetworkChannel.Chunks;
   }

   public SetWorldMapImage() {
   }

   public SetWorldMapImage(int chunkX, int chunkZ, @Nullable MapImage image) {
      this.chunkX = chunkX;
      this.chunkZ = chunkZ;
      this.image = image;
   }

   public SetWorldMapImage(@Nonnull SetWorldMapImage other) {
      this.chunkX = other.chunkX;
      this.chunkZ = other.chunkZ;
      // Copies the image reference, so both packets share one MapImage; clone makes a separate
      // copy instead.
      this.image = other.image;
   }

   /**
    * Only the 9-byte fixed block is checked here; the image's bytes are not covered.
    */
   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("SetWorldMapImage", offset, (int)mem.byteSize());
      } else {
         // The sum is taken as a long so a huge offset cannot wrap to a negative int and pass the
         // check; the size reported in the error is capped at the int maximum.
         long needed = offset + 9L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("SetWorldMapImage", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
         }
      }
   }

   /**
    * Reads without a bounds check, so the caller must have run requireBounds first, as toObject
    * does.
    */
   public static boolean hasImage(@Nonnull MemorySegment mem, int offset) {
      byte b = mem.get(PacketIO.PROTO_BYTE, offset + 0);
      return (b & 1) != 0;
   }

   @Nonnull
   public static SetWorldMapImage toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static SetWorldMapImage toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static SetWorldMapImage toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      int off = offset + 9;
      // Without a caller cursor a private one is used for the image read, and the caller gets no
      // end position back.
      ReadCursor walkCursor = cursor != null ? cursor : new ReadCursor();
      MapImage imageValue = null;
      if (hasImage(mem, offset)) {
         // The image starts right after the fixed block, and off then moves to the cursor's
         // position after the image read.
         imageValue = MapImage.toObject(mem, off, walkCursor);
         off = walkCursor.position;
      }

      SetWorldMapImage result = new SetWorldMapImage();
      result.chunkX = mem.get(PacketIO.PROTO_INT, offset + 1);
      result.chunkZ = mem.get(PacketIO.PROTO_INT, offset + 5);
      result.image = imageValue;
      // Hands the end of the packet back to a shared cursor: offset plus 9 with no image, or
      // offset plus 9 plus the image's bytes.
      if (cursor != null) {
         cursor.position = off;
      }

      return result;
   }

   @Override
   public int serialize(@Nonnull MemorySegment mem, int offset) {
      byte nullBits0 = 0;
      if (this.image != null) {
         nullBits0 |= 1;
      }

      mem.set(PacketIO.PROTO_BYTE, offset + 0, nullBits0);
      mem.set(PacketIO.PROTO_INT, offset + 1, this.chunkX);
      mem.set(PacketIO.PROTO_INT, offset + 5, this.chunkZ);
      int varOffset = offset + 9;
      if (this.image != null) {
         varOffset += this.image.serialize(mem, varOffset);
      }

      // The return is the byte count written: 9 with no image, otherwise 9 plus whatever the
      // image's serialize returned.
      return varOffset - offset;
   }

   /**
    * Must agree with serialize, so that a buffer sized by this value fits the written packet.
    */
   @Override
   public int computeSize() {
      int size = 9;
      if (this.image != null) {
         size += this.image.computeSize();
      }

      return size;
   }

   @Override
   public SetWorldMapImage clone() {
      SetWorldMapImage copy = new SetWorldMapImage();
      copy.chunkX = this.chunkX;
      copy.chunkZ = this.chunkZ;
      copy.image = this.image != null ? this.image.clone() : null;
      return copy;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof SetWorldMapImage other)) {
         return false;
      } else {
         return this.chunkX == other.chunkX && this.chunkZ == other.chunkZ && Objects.equals(this.image, other.image);
      }
   }

   @Override
   public int hashCode() {
      return Objects.hash(this.chunkX, this.chunkZ, this.image);
   }
}
