/*
 * Sends the music emitter for one block in a chunk grid, where a null config removes it, along
 * with a playback offset in milliseconds. The 25 fixed bytes are a null-bit byte, the grid id, a
 * BlockPosition and a long, and they are followed by a MusicEmitterConfig only when bit 0 of the
 * first byte is set. Because the config holds a string of varying length, toObject uses a
 * ReadCursor to learn where the nested struct ended. serialize sets the bit and appends the config
 * under the same condition, so the flag and the payload always agree.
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
 * Sets or, with no config, removes the music emitter at a block. The playback offset tells how far
 * into the music the emitter already is.
 */
public class SetBlockMusicEmitter implements Packet, ToClientPacket {
   public static final int PACKET_ID = 122;
   public static final boolean IS_COMPRESSED = false;
   /**
    * This one byte at offset 0 holds the presence flags, and it counts toward the 25 fixed bytes.
    */
   public static final int NULLABLE_BIT_FIELD_SIZE = 1;
   public static final int FIXED_BLOCK_SIZE = 25;
   public static final int VARIABLE_FIELD_COUNT = 1;
   public static final int VARIABLE_BLOCK_START = 25;
   public static final int MAX_SIZE = 1677721600;
   public int chunkGridNetworkId;
   @Nonnull
   public BlockPosition position = new BlockPosition();
   @Nullable
   public MusicEmitterConfig config;
   public long playbackOffsetMillis;

   @Override
   public int getId() {
      return PACKET_ID;
   }

   @Nonnull
   @Override
   public NetworkChannel getChannel() {
      return NetworkChannel.Chunks;
   }

   public SetBlockMusicEmitter() {
   }

   public SetBlockMusicEmitter(int chunkGridNetworkId, @Nonnull BlockPosition position, @Nullable MusicEmitterConfig config, long playbackOffsetMillis) {
      this.chunkGridNetworkId = chunkGridNetworkId;
      this.position = position;
      this.config = config;
      this.playbackOffsetMillis = playbackOffsetMillis;
   }

   public SetBlockMusicEmitter(@Nonnull SetBlockMusicEmitter other) {
      this.chunkGridNetworkId = other.chunkGridNetworkId;
      this.position = other.position;
      // The copy shares the position and config objects with the source, while clone copies both.
      this.config = other.config;
      this.playbackOffsetMillis = other.playbackOffsetMillis;
   }

   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("SetBlockMusicEmitter", offset, (int)mem.byteSize());
      } else {
         // The sum is done in long so that a large offset can't overflow and pass the check.
         long needed = offset + 25L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("SetBlockMusicEmitter", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
         }
      }
   }

   /**
    * Only bit 0 is read, and there is no bounds check here, so callers must run requireBounds
    * first, as toObject does.
    */
   public static boolean hasConfig(@Nonnull MemorySegment mem, int offset) {
      byte b = mem.get(PacketIO.PROTO_BYTE, offset + 0);
      return (b & 1) != 0;
   }

   @Nonnull
   public static SetBlockMusicEmitter toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static SetBlockMusicEmitter toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static SetBlockMusicEmitter toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      int varBase = offset + 25;
      int off = varBase;
      // The config's end depends on its string length, so the nested read reports it through a
      // cursor; a new one is made when the caller passed none.
      ReadCursor walkCursor = cursor != null ? cursor : new ReadCursor();
      MusicEmitterConfig configValue = null;
      if (hasConfig(mem, offset)) {
         configValue = MusicEmitterConfig.toObject(mem, off, walkCursor);
         // off moves to the end of the config so that the caller's cursor lands after it.
         off = walkCursor.position;
      }

      SetBlockMusicEmitter result = new SetBlockMusicEmitter();
      result.chunkGridNetworkId = mem.get(PacketIO.PROTO_INT, offset + 1);
      // The position starts at byte 5 and the long at byte 17, so the position takes bytes 5
      // through 16.
      result.position = BlockPosition.toObject(mem, offset + 5);
      result.playbackOffsetMillis = mem.get(PacketIO.PROTO_LONG, offset + 17);
      result.config = configValue;
      if (cursor != null) {
         cursor.position = off;
      }

      return result;
   }

   @Override
   public int serialize(@Nonnull MemorySegment mem, int offset) {
      byte nullBits0 = 0;
      // Bit 0 is set under the same condition that appends the config below, so a reader's
      // hasConfig matches what was written.
      if (this.config != null) {
         nullBits0 |= 1;
      }

      mem.set(PacketIO.PROTO_BYTE, offset + 0, nullBits0);
      mem.set(PacketIO.PROTO_INT, offset + 1, this.chunkGridNetworkId);
      this.position.serialize(mem, offset + 5);
      mem.set(PacketIO.PROTO_LONG, offset + 17, this.playbackOffsetMillis);
      int varOffset = offset + 25;
      if (this.config != null) {
         // The config writes past the fixed block, and its returned size moves the end offset
         // forward.
         varOffset += this.config.serialize(mem, varOffset);
      }

      return varOffset - offset;
   }

   @Override
   public int computeSize() {
      // With no config this is 25, and with one it adds 4 plus the string's encoded size from
      // MusicEmitterConfig.computeSize.
      int size = 25;
      if (this.config != null) {
         size += this.config.computeSize();
      }

      return size;
   }

   @Override
   public SetBlockMusicEmitter clone() {
      SetBlockMusicEmitter copy = new SetBlockMusicEmitter();
      copy.chunkGridNetworkId = this.chunkGridNetworkId;
      copy.position = this.position.clone();
      // The position and the config are both cloned, so the copy shares no mutable objects with
      // this packet.
      copy.config = this.config != null ? this.config.clone() : null;
      copy.playbackOffsetMillis = this.playbackOffsetMillis;
      return copy;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof SetBlockMusicEmitter other)) {
         return false;
      } else {
         return this.chunkGridNetworkId == other.chunkGridNetworkId
            && Objects.equals(this.position, other.position)
            && Objects.equals(this.config, other.config)
            && this.playbackOffsetMillis == other.playbackOffsetMillis;
      }
   }

   @Override
   public int hashCode() {
      return Objects.hash(this.chunkGridNetworkId, this.position, this.config, this.playbackOffsetMillis);
   }
}
