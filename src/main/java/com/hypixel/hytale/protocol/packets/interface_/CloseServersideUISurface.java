/*
 * Encodes and decodes the packet that closes a page or removes a HUD widget, named by a surface
 * kind and an id with a limit of 128 passed to the string reader and writer. With only one
 * variable field, the id's length-prefixed bytes sit right after the kind byte and no offset slot
 * is used. So serialize, computeSize and toObject all work from offset 1.
 */
package com.hypixel.hytale.protocol.packets.interface_;

import com.hypixel.hytale.protocol.NetworkChannel;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.ToClientPacket;
import com.hypixel.hytale.protocol.io.PacketIO;
import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.ReadCursor;
import com.hypixel.hytale.protocol.io.VarInt;

import java.lang.foreign.MemorySegment;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Closes the page or removes the HUD widget with the given id on the client.
 */
public class CloseServersideUISurface implements Packet, ToClientPacket {
   public static final int PACKET_ID = 323;
   public static final boolean IS_COMPRESSED = false;
   public static final int NULLABLE_BIT_FIELD_SIZE = 0;
   /**
    * Byte 0 is the surface kind. The id follows immediately at offset 1, with no offset slot.
    */
   public static final int FIXED_BLOCK_SIZE = 1;
   public static final int VARIABLE_FIELD_COUNT = 1;
   public static final int VARIABLE_BLOCK_START = 1;
   public static final int MAX_SIZE = 1677721600;
   @Nonnull
   public UISurfaceKind kind = UISurfaceKind.Page;
   @Nonnull
   public String id = "";

   @Override
   public int getId() {
      return PACKET_ID;
   }

   @Nonnull
   @Override
   public NetworkChannel getChannel() {
      return NetworkChannel.Default;
   }

   public CloseServersideUISurface() {
   }

   public CloseServersideUISurface(@Nonnull UISurfaceKind kind, @Nonnull String id) {
      this.kind = kind;
      this.id = id;
   }

   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("CloseServersideUISurface", offset, (int)mem.byteSize());
      } else {
         // Only the kind byte is covered by this check; the id's prefix and bytes are read beyond
         // this bound by VarInt and readVarString.
         long needed = offset + 1L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("CloseServersideUISurface", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
         }
      }
   }

   @Nonnull
   public static CloseServersideUISurface toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static CloseServersideUISurface toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static CloseServersideUISurface toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      int off = offset + 1;
      long idPacked = VarInt.getWithLength(mem, off);
      String idValue = PacketIO.readVarString("Id", mem, off, 0, 128, idPacked);
      // The low half of the packed value is the id's byte length and the high half its prefix
      // size, so off ends right after the id. Example: id "hud" at offset 0 moves off from 1 to 5.
      off += (int)idPacked + (int)(idPacked >>> 32);
      // The kind is decoded after the id, so an invalid id is reported before an invalid kind.
      CloseServersideUISurface result = new CloseServersideUISurface(UISurfaceKind.fromValue(mem.get(PacketIO.PROTO_BYTE, offset + 0)), idValue);
      if (cursor != null) {
         cursor.position = off;
      }

      return result;
   }

   @Override
   public int serialize(@Nonnull MemorySegment mem, int offset) {
      mem.set(PacketIO.PROTO_BYTE, offset + 0, (byte)this.kind.getValue());
      // 1 for the kind byte plus whatever writeVarString wrote; computeSize predicts the same
      // total as 1 + stringSize.
      return 1 + PacketIO.writeVarString(mem, offset + 1, this.id, 128);
   }

   @Override
   public int computeSize() {
      return 1 + PacketIO.stringSize(this.id);
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof CloseServersideUISurface other)) {
         return false;
      } else {
         // Kind compares by identity, which is exact for enum constants.
         return this.kind == other.kind && this.id.equals(other.id);
      }
   }

   @Override
   public int hashCode() {
      return Objects.hash(this.kind, this.id);
   }
}
