/*
 * Holds the music container id and volume for an emitter, and reads and writes them as a nested
 * struct in packet memory. The layout is a 4-byte float volume at the start, then a
 * length-prefixed string. toObject checks the fixed block, reads the string, then reads the
 * volume, and can report through a ReadCursor where the string ended. serialize writes the same
 * layout and returns the same byte count that computeSize predicts, so callers size the buffer
 * with computeSize first.
 */
package com.hypixel.hytale.protocol.packets.world;

import com.hypixel.hytale.protocol.io.PacketIO;
import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.ReadCursor;
import com.hypixel.hytale.protocol.io.VarInt;

import java.lang.foreign.MemorySegment;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * What a music emitter block plays: a music container asset and its volume.
 */
public class MusicEmitterConfig {
   public static final int NULLABLE_BIT_FIELD_SIZE = 0;
   public static final int FIXED_BLOCK_SIZE = 4;
   public static final int VARIABLE_FIELD_COUNT = 1;
   public static final int VARIABLE_BLOCK_START = 4;
   /**
    * Works out as 4 + 5 + 4 * 4096000: the float, a five-byte length prefix, and four bytes for
    * each unit of the 4096000 cap passed to readVarString and writeVarString.
    */
   public static final int MAX_SIZE = 16384009;
   @Nonnull
   public String musicContainerId = "";
   public float volume;

   public MusicEmitterConfig() {
   }

   public MusicEmitterConfig(@Nonnull String musicContainerId, float volume) {
      this.musicContainerId = musicContainerId;
      this.volume = volume;
   }

   /**
    * Both fields are copied as they are, and the String it shares is immutable, so this gives the
    * same result as clone.
    */
   public MusicEmitterConfig(@Nonnull MusicEmitterConfig other) {
      this.musicContainerId = other.musicContainerId;
      this.volume = other.volume;
   }

   /**
    * Only the 4-byte fixed block is checked here; the string's length is checked while it is read.
    */
   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("MusicEmitterConfig", offset, (int)mem.byteSize());
      } else {
         // Adding in long keeps an offset near Integer.MAX_VALUE from wrapping to a negative sum
         // that would pass the check.
         long needed = offset + 4L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("MusicEmitterConfig", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
         }
      }
   }

   @Nonnull
   public static MusicEmitterConfig toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static MusicEmitterConfig toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static MusicEmitterConfig toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      int varBase = offset + 4;
      int off = varBase;
      String musicContainerIdValue;
      // The packed value holds the payload length in its low 32 bits and the prefix width in its
      // high 32 bits, so a 3-byte id with a 1-byte prefix advances off by 4.
      long musicContainerIdPacked = VarInt.getWithLength(mem, off);
      musicContainerIdValue = PacketIO.readVarString("MusicContainerId", mem, off, 0, 4096000, musicContainerIdPacked);
      off += (int)musicContainerIdPacked + (int)(musicContainerIdPacked >>> 32);

      MusicEmitterConfig result = new MusicEmitterConfig();
      // The volume sits at offset + 0 ahead of the string, and it goes through requireFinite on
      // read just as serialize does on write.
      result.volume = PacketIO.requireFinite(mem.get(PacketIO.PROTO_FLOAT, offset + 0), "Volume");
      result.musicContainerId = musicContainerIdValue;
      // Setting the cursor past the string lets an enclosing packet, such as SetBlockMusicEmitter,
      // continue reading where this struct ends.
      if (cursor != null) {
         cursor.position = off;
      }

      return result;
   }

   /**
    * Nothing here checks the buffer size; callers allocate computeSize() bytes, and the return
    * value equals that size.
    */
   public int serialize(@Nonnull MemorySegment mem, int offset) {
      PacketIO.requireFinite(this.volume, "Volume");
      mem.set(PacketIO.PROTO_FLOAT, offset + 0, this.volume);
      int varOffset = offset + 4;
      varOffset += PacketIO.writeVarString(mem, varOffset, this.musicContainerId, 4096000);

      return varOffset - offset;
   }

   public int computeSize() {
      int size = 4;
      size += PacketIO.stringSize(this.musicContainerId);

      return size;
   }

   @Override
   public MusicEmitterConfig clone() {
      MusicEmitterConfig copy = new MusicEmitterConfig();
      copy.musicContainerId = this.musicContainerId;
      copy.volume = this.volume;
      return copy;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof MusicEmitterConfig other)) {
         return false;
      } else {
         // Volume is compared with ==, so two configs are equal only when both the id text and the
         // float value match.
         return Objects.equals(this.musicContainerId, other.musicContainerId)
            && this.volume == other.volume;
      }
   }

   @Override
   public int hashCode() {
      return Objects.hash(this.musicContainerId, this.volume);
   }
}
