/*
 * Encodes and decodes a packet with no payload, whose meaning is carried entirely by its packet
 * id. Reading checks only that the offset lies inside the buffer and leaves any cursor at that
 * same offset. Writing touches no bytes and reports zero.
 */
package com.hypixel.hytale.protocol.packets.interface_;

import com.hypixel.hytale.protocol.NetworkChannel;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.ToClientPacket;
import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.ReadCursor;

import java.lang.foreign.MemorySegment;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Closes the custom page the client has open. It has no fields, so it is 0 bytes long.
 */
public class CloseCustomPage implements Packet, ToClientPacket {
   public static final int PACKET_ID = 326;
   public static final boolean IS_COMPRESSED = false;
   public static final int NULLABLE_BIT_FIELD_SIZE = 0;
   public static final int FIXED_BLOCK_SIZE = 0;
   public static final int VARIABLE_FIELD_COUNT = 0;
   public static final int VARIABLE_BLOCK_START = 0;
   public static final int MAX_SIZE = 0;

   @Override
   public int getId() {
      return PACKET_ID;
   }

   @Nonnull
   @Override
   public NetworkChannel getChannel() {
      return NetworkChannel.Default;
   }

   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("CloseCustomPage", offset, (int)mem.byteSize());
      } else if (offset > mem.byteSize()) {
         throw ProtocolException.bufferTooSmall("CloseCustomPage", offset, (int)mem.byteSize());
      }
   }

   @Nonnull
   public static CloseCustomPage toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static CloseCustomPage toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static CloseCustomPage toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      if (cursor != null) {
         // Nothing is consumed, so the cursor ends where the packet started.
         cursor.position = offset;
      }

      return new CloseCustomPage();
   }

   @Override
   public int serialize(@Nonnull MemorySegment mem, int offset) {
      return 0;
   }

   @Override
   public int computeSize() {
      return 0;
   }

   @Override
   public boolean equals(Object obj) {
      // All instances are equal since there is no state, and hashCode returns a constant to stay
      // consistent with that.
      return obj instanceof CloseCustomPage;
   }

   @Override
   public int hashCode() {
      return 0;
   }
}
