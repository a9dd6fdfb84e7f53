/*
 * Encodes and decodes packet 150 on the Default channel as a fixed 13-byte block. An InstantData
 * is written and read at byte 0, and the paused flag sits as a boolean at byte 12. With no
 * optional or variable fields, toObject only checks the 13 bytes, hands the first 12 to
 * InstantData and moves any cursor to offset + 13. serialize mirrors that layout and returns 13.
 */
package com.hypixel.hytale.protocol.packets.world;

import com.hypixel.hytale.protocol.InstantData;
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
 * Shows the player the given time of day instead of the world's, paused there or running on.
 */
public class UpdateEditorTimeOverride implements Packet, ToClientPacket {
   public static final int PACKET_ID = 150;
   public static final boolean IS_COMPRESSED = false;
   public static final int NULLABLE_BIT_FIELD_SIZE = 0;
   public static final int FIXED_BLOCK_SIZE = 13;
   public static final int VARIABLE_FIELD_COUNT = 0;
   public static final int VARIABLE_BLOCK_START = 13;
   public static final int MAX_SIZE = 13;
   @Nonnull
   public InstantData time = new InstantData();
   public boolean paused;

   @Override
   public int getId() {
      return PACKET_ID;
   }

   @Nonnull
   @Override
   public NetworkChannel getChannel() {
      return NetworkChannel.Default;
   }

   public UpdateEditorTimeOverride() {
   }

   public UpdateEditorTimeOverride(@Nonnull InstantData time, boolean paused) {
      this.time = time;
      this.paused = paused;
   }

   public UpdateEditorTimeOverride(@Nonnull UpdateEditorTimeOverride other) {
      // Keeps the same InstantData instance as the source, whereas clone calls time.clone() for
      // its own copy.
      this.time = other.time;
      this.paused = other.paused;
   }

   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("UpdateEditorTimeOverride", offset, (int)mem.byteSize());
      } else {
         long needed = offset + 13L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("UpdateEditorTimeOverride", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
         }
      }
   }

   @Nonnull
   public static UpdateEditorTimeOverride toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static UpdateEditorTimeOverride toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static UpdateEditorTimeOverride toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      int varBase = offset + 13;
      int off = varBase;
      UpdateEditorTimeOverride result = new UpdateEditorTimeOverride();
      // InstantData owns bytes 0 to 11, since the flag at 12 bounds it to 12 bytes. requireBounds
      // has already checked all 13.
      result.time = InstantData.toObject(mem, offset + 0);
      result.paused = mem.get(PacketIO.PROTO_BOOL, offset + 12);
      if (cursor != null) {
         cursor.position = off;
      }

      return result;
   }

   @Override
   public int serialize(@Nonnull MemorySegment mem, int offset) {
      // The two slots do not overlap, so writing the time before the flag is not required for
      // correctness.
      this.time.serialize(mem, offset + 0);
      mem.set(PacketIO.PROTO_BOOL, offset + 12, this.paused);
      int varOffset = offset + 13;
      // Always 13, equal to computeSize and MAX_SIZE. For example, a packet written at offset 40
      // lets the next item start at 53.
      return varOffset - offset;
   }

   @Override
   public int computeSize() {
      int size = 13;

      return size;
   }

   @Override
   public UpdateEditorTimeOverride clone() {
      UpdateEditorTimeOverride copy = new UpdateEditorTimeOverride();
      copy.time = this.time.clone();
      copy.paused = this.paused;
      return copy;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof UpdateEditorTimeOverride other)) {
         return false;
      } else {
         return Objects.equals(this.time, other.time)
            && this.paused == other.paused;
      }
   }

   @Override
   public int hashCode() {
      return Objects.hash(this.time, this.paused);
   }
}
