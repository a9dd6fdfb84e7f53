/*
 * Encodes a dismount message, sent in either direction, as a fixed four-byte block holding one
 * mount entity id. Objects are written with serialize and rebuilt with toObject, which checks
 * bounds first. getMountEntityId reads the id straight from a segment without creating an object.
 * The size never varies, so computeSize and serialize both report four bytes.
 */
package com.hypixel.hytale.protocol.packets.interaction;

import com.hypixel.hytale.protocol.NetworkChannel;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.ToClientPacket;
import com.hypixel.hytale.protocol.ToServerPacket;
import com.hypixel.hytale.protocol.io.PacketIO;
import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.ReadCursor;

import java.lang.foreign.MemorySegment;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class Dismount implements Packet, ToServerPacket, ToClientPacket {
   public static final int PACKET_ID = 294;
   public static final boolean IS_COMPRESSED = false;
   public static final int NULLABLE_BIT_FIELD_SIZE = 0;
   public static final int FIXED_BLOCK_SIZE = 4;
   public static final int VARIABLE_FIELD_COUNT = 0;
   public static final int VARIABLE_BLOCK_START = 4;
   public static final int MAX_SIZE = 4;
   @Override
   public int getId() {
      return 294;
   }

   @Override
   public NetworkChannel getChannel() {
      return NetworkChannel.Default;
   }

   /**
    * Stays -1 when the no-argument constructor is used.
    */
   public int mountEntityId = -1;

   public Dismount() {
   }

   public Dismount(int mountEntityId) {
      this.mountEntityId = mountEntityId;
   }

   public Dismount(@Nonnull Dismount other) {
      this.mountEntityId = other.mountEntityId;
   }

   /**
    * Rejects negative offsets, then requires offset plus four bytes to fit. The sum is computed as
    * a long so an offset near Integer.MAX_VALUE cannot wrap, and the reported size is clamped back
    * into int range.
    */
   public static void requireBounds(MemorySegment mem, int offset) {
      if (offset < 0) throw ProtocolException.invalidOffset("Dismount", offset, (int) mem.byteSize());
      long needed = (long) offset + 4L;
      if (needed > mem.byteSize()) throw ProtocolException.bufferTooSmall("Dismount", (int) Math.min(needed, Integer.MAX_VALUE), (int) mem.byteSize());
   }

   public static int getMountEntityId(MemorySegment mem) { return getMountEntityId(mem, 0); }
   /**
    * Unlike toObject, this read does no bounds check, so the caller must make sure four bytes
    * exist at offset.
    */
   public static int getMountEntityId(MemorySegment mem, int offset) {
      return mem.get(PacketIO.PROTO_INT, offset + 0);
   }

   public static Dismount toObject(MemorySegment mem) { return toObject(mem, 0, null); }
   public static Dismount toObject(MemorySegment mem, int offset) { return toObject(mem, offset, null); }
   /**
    * When a cursor is given, it is moved past the four bytes read; for example, offset 10 leaves
    * position 14.
    */
   public static Dismount toObject(MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      Dismount result = new Dismount(mem.get(PacketIO.PROTO_INT, offset + 0));
      if (cursor != null) cursor.position = offset + 4;
      return result;
   }

   @Override
   public int serialize(@Nonnull MemorySegment mem, int offset) {
      mem.set(PacketIO.PROTO_INT, offset + 0, this.mountEntityId);
      return 4;
   }

   @Override
   public int computeSize() {
      return 4;
   }

   @Override
   public Dismount clone() {
      Dismount copy = new Dismount();
      copy.mountEntityId = this.mountEntityId;
      return copy;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) return true;
      if (!(obj instanceof Dismount)) return false;
      Dismount other = (Dismount)obj;
      return this.mountEntityId == other.mountEntityId;
   }

   @Override
   public int hashCode() {
      // Hashes only mountEntityId, matching the single field that equals compares.
      return Objects.hash(this.mountEntityId);
   }
}
