/*
 * Carries one string from client to server, and the packet body is nothing but that
 * length-prefixed string. serialize, computeSize and toObject all delegate to PacketIO's
 * var-string helpers. toObject reads the length prefix first and then the string. When given a
 * cursor, it leaves that cursor at the first byte after the string so a caller can keep reading.
 * equals and hashCode depend only on data.
 */
package com.hypixel.hytale.protocol.packets.interface_;

import com.hypixel.hytale.protocol.NetworkChannel;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.ToServerPacket;
import com.hypixel.hytale.protocol.io.PacketIO;
import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.ReadCursor;
import com.hypixel.hytale.protocol.io.VarInt;

import java.lang.foreign.MemorySegment;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An event binding of the player's open custom page fired: the data (a JSON object) of the
 * binding, which the page decodes with its codec.
 */
public class CustomPageEvent implements Packet, ToServerPacket {
   public static final int PACKET_ID = 327;
   public static final boolean IS_COMPRESSED = false;
   public static final int NULLABLE_BIT_FIELD_SIZE = 0;
   /**
    * No fixed block: the data starts at offset 0, with no offset slot.
    */
   public static final int FIXED_BLOCK_SIZE = 0;
   public static final int VARIABLE_FIELD_COUNT = 1;
   public static final int VARIABLE_BLOCK_START = 0;
   /**
    * MAX_SIZE is the 4096000 cap on the string plus 5 bytes, room for its length prefix.
    */
   public static final int MAX_SIZE = 4096005;
   @Nonnull
   public String data = "";

   @Override
   public int getId() {
      return PACKET_ID;
   }

   @Nonnull
   @Override
   public NetworkChannel getChannel() {
      return NetworkChannel.Default;
   }

   public CustomPageEvent() {
   }

   public CustomPageEvent(@Nonnull String data) {
      this.data = data;
   }

   @Nonnull
   public static CustomPageEvent toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static CustomPageEvent toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static CustomPageEvent toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      // Only a negative offset is checked here.
      if (offset < 0) {
         throw ProtocolException.invalidOffset("CustomPageEvent", offset, (int)mem.byteSize());
      }

      // dataPacked holds the string length in its low 32 bits and the prefix byte count in its
      // high 32 bits, as the cursor arithmetic below uses them. Example: a 300-byte string behind
      // a 2-byte prefix leaves the cursor at offset + 302.
      long dataPacked = VarInt.getWithLength(mem, offset);
      CustomPageEvent result = new CustomPageEvent(PacketIO.readVarString("Data", mem, offset, 0, 4096000, dataPacked));
      if (cursor != null) {
         cursor.position = offset + (int)dataPacked + (int)(dataPacked >>> 32);
      }

      return result;
   }

   @Override
   public int serialize(@Nonnull MemorySegment mem, int offset) {
      // The returned count is the bytes written, so a caller can advance past the packet.
      return PacketIO.writeVarString(mem, offset, this.data, 4096000);
   }

   @Override
   public int computeSize() {
      return PacketIO.stringSize(this.data);
   }

   @Override
   public boolean equals(Object obj) {
      return obj instanceof CustomPageEvent other && this.data.equals(other.data);
   }

   @Override
   public int hashCode() {
      return this.data.hashCode();
   }
}
