/*
 * Packet telling the client to add or refresh one player-list row, laid out as a 21-byte fixed
 * block followed directly by the username string. The fixed block holds a null-bit byte, the UUID
 * as two longs, the spectating flag and a 3-byte name colour area that is zero-filled when no
 * colour is set. toObject reads the username first and then the fixed fields, leaving the optional
 * cursor after the username. serialize writes the same layout, and computeSize returns 21 plus the
 * username's encoded size.
 */
package com.hypixel.hytale.protocol.packets.interface_;

import com.hypixel.hytale.protocol.Color;
import com.hypixel.hytale.protocol.NetworkChannel;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.ToClientPacket;
import com.hypixel.hytale.protocol.io.PacketIO;
import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.ReadCursor;
import com.hypixel.hytale.protocol.io.VarInt;

import java.lang.foreign.MemorySegment;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Adds or updates one player's entry in the client's server player list, keyed by the player's UUID.
 */
public class UpdateServerPlayerListEntry implements Packet, ToClientPacket {
   public static final int PACKET_ID = 224;
   public static final boolean IS_COMPRESSED = false;
   public static final int NULLABLE_BIT_FIELD_SIZE = 1;
   /**
    * Byte 0 holds the null bits, 1 and 9 the UUID's high and low longs, 17 the spectating flag and 18 to 20 the name
    * colour (zeros when absent). The username follows at 21 with no offset slot.
    */
   public static final int FIXED_BLOCK_SIZE = 21;
   public static final int VARIABLE_FIELD_COUNT = 1;
   public static final int VARIABLE_BLOCK_START = 21;
   public static final int MAX_SIZE = 279;
   @Nonnull
   public UUID uuid = new UUID(0L, 0L);
   @Nonnull
   public String username = "";
   @Nullable
   public Color nameColor;
   public boolean spectating;

   @Override
   public int getId() {
      return PACKET_ID;
   }

   @Nonnull
   @Override
   public NetworkChannel getChannel() {
      return NetworkChannel.Default;
   }

   public UpdateServerPlayerListEntry() {
   }

   public UpdateServerPlayerListEntry(@Nonnull UUID uuid, @Nonnull String username, @Nullable Color nameColor, boolean spectating) {
      this.uuid = uuid;
      this.username = username;
      this.nameColor = nameColor;
      this.spectating = spectating;
   }

   /**
    * Shares other's nameColor; clone replaces it with a copy.
    */
   public UpdateServerPlayerListEntry(@Nonnull UpdateServerPlayerListEntry other) {
      this.uuid = other.uuid;
      this.username = other.username;
      this.nameColor = other.nameColor;
      this.spectating = other.spectating;
   }

   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("UpdateServerPlayerListEntry", offset, (int)mem.byteSize());
      } else {
         // Needs one byte beyond the fixed block, because the username's length prefix takes at
         // least one byte.
         long needed = offset + 22L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("UpdateServerPlayerListEntry", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
         }
      }
   }

   public static boolean hasNameColor(@Nonnull MemorySegment mem, int offset) {
      // Only bit value 1 is used; other bits of byte 0 are ignored when reading.
      return (mem.get(PacketIO.PROTO_BYTE, offset + 0) & 1) != 0;
   }

   @Nonnull
   public static UpdateServerPlayerListEntry toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static UpdateServerPlayerListEntry toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static UpdateServerPlayerListEntry toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      int off = offset + 21;
      long usernamePacked = VarInt.getWithLength(mem, off);
      // The 64 limit matches the writeVarString call in serialize, so an over-long username fails
      // on both sides.
      String usernameValue = PacketIO.readVarString("Username", mem, off, 0, 64, usernamePacked);
      off += (int)usernamePacked + (int)(usernamePacked >>> 32);
      UpdateServerPlayerListEntry result = new UpdateServerPlayerListEntry();
      // The high long comes first, matching getMostSignificantBits in serialize.
      result.uuid = new UUID(mem.get(PacketIO.PROTO_LONG, offset + 1), mem.get(PacketIO.PROTO_LONG, offset + 9));
      result.username = usernameValue;
      result.spectating = mem.get(PacketIO.PROTO_BOOL, offset + 17);
      // When the bit is clear, bytes 18 to 20 are skipped whatever they hold.
      result.nameColor = hasNameColor(mem, offset) ? Color.toObject(mem, offset + 18) : null;
      if (cursor != null) {
         cursor.position = off;
      }

      return result;
   }

   @Override
   public int serialize(@Nonnull MemorySegment mem, int offset) {
      mem.set(PacketIO.PROTO_BYTE, offset + 0, (byte)(this.nameColor != null ? 1 : 0));
      mem.set(PacketIO.PROTO_LONG, offset + 1, this.uuid.getMostSignificantBits());
      mem.set(PacketIO.PROTO_LONG, offset + 9, this.uuid.getLeastSignificantBits());
      mem.set(PacketIO.PROTO_BOOL, offset + 17, this.spectating);
      if (this.nameColor != null) {
         this.nameColor.serialize(mem, offset + 18);
      } else {
         // Zero-filling makes equal packets produce identical bytes; otherwise these bytes would
         // keep whatever the buffer held.
         mem.asSlice(offset + 18, 3L).fill((byte)0);
      }

      int varOffset = offset + 21;
      varOffset += PacketIO.writeVarString(mem, varOffset, this.username, 64);
      return varOffset - offset;
   }

   @Override
   public int computeSize() {
      // There are no slots, so the size is just the fixed block plus the username.
      return 21 + PacketIO.stringSize(this.username);
   }

   @Override
   public UpdateServerPlayerListEntry clone() {
      // UUID and String are immutable, so only the colour needs its own copy.
      UpdateServerPlayerListEntry copy = new UpdateServerPlayerListEntry(this);
      copy.nameColor = this.nameColor != null ? this.nameColor.clone() : null;
      return copy;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof UpdateServerPlayerListEntry other)) {
         return false;
      } else {
         // uuid and username are dereferenced directly, so both must be non-null, as the
         // constructors' annotations require.
         return this.uuid.equals(other.uuid)
            && this.username.equals(other.username)
            && Objects.equals(this.nameColor, other.nameColor)
            && this.spectating == other.spectating;
      }
   }

   @Override
   public int hashCode() {
      return Objects.hash(this.uuid, this.username, this.nameColor, this.spectating);
   }
}
