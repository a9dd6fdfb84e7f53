/*
 * Sends packet 151 on the Default channel with an empty payload: toObject, serialize and
 * computeSize all handle zero bytes, so only the packet ID carries the meaning. toObject checks
 * the offset, builds a new instance and leaves the cursor at offset; serialize writes nothing and
 * returns 0. Any two instances are equal and have the same hash.
 */
package com.hypixel.hytale.protocol.packets.world;

import com.hypixel.hytale.protocol.NetworkChannel;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.ToClientPacket;
import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.ReadCursor;

import java.lang.foreign.MemorySegment;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Drops the player's time override, so the world's own time shows again.
 */
public class ClearEditorTimeOverride implements Packet, ToClientPacket {
   public static final int PACKET_ID = 151;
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

   public ClearEditorTimeOverride() {
   }

   /**
    * Because needed equals offset, any offset from 0 up to mem.byteSize() passes, while an offset
    * past the end still throws; for example, offset 5 on a 4-byte segment fails.
    */
   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("ClearEditorTimeOverride", offset, (int)mem.byteSize());
      } else {
         long needed = offset + 0L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("ClearEditorTimeOverride", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
         }
      }
   }

   @Nonnull
   public static ClearEditorTimeOverride toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static ClearEditorTimeOverride toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static ClearEditorTimeOverride toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      int varBase = offset + 0;
      int off = varBase;
      ClearEditorTimeOverride result = new ClearEditorTimeOverride();
      // Nothing is consumed, so the cursor is set to the offset it started at.
      if (cursor != null) {
         cursor.position = off;
      }

      return result;
   }

   @Override
   public int serialize(@Nonnull MemorySegment mem, int offset) {
      // Writes nothing, so mem is left untouched and no bounds are checked.
      int varOffset = offset + 0;
      return varOffset - offset;
   }

   @Override
   public int computeSize() {
      int size = 0;

      return size;
   }

   @Override
   public ClearEditorTimeOverride clone() {
      ClearEditorTimeOverride copy = new ClearEditorTimeOverride();
      return copy;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof ClearEditorTimeOverride other)) {
         return false;
      } else {
         // There are no fields to compare, so every instance equals every other.
         return true;
      }
   }

   @Override
   public int hashCode() {
      // With no arguments, Objects.hash returns 1 for every instance, which fits equals treating
      // all instances alike.
      return Objects.hash();
   }
}
