/*
 * Encodes and decodes the packet that spawns a particle system at a world position, with a scale
 * and an optional tint. toObject first checks that the buffer holds the fixed block plus at least
 * one more byte. It then reads the variable-length id at offset 32 to learn where the packet ends,
 * and builds the object from the fixed fields. serialize writes the same layout and returns the
 * byte count, which computeSize predicts without writing. Coordinates and scale pass through
 * PacketIO.requireFinite both when written and when read.
 */
package com.hypixel.hytale.protocol.packets.interaction;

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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Server-to-client packet: one burst of a particle system at a world position. Null bits at 0 (1 =
 * color), the position's x, y and z doubles at 1..24, the scale at 25..28 and the tint at 29..31
 * (zeros when absent); the particle system id follows at 32.
 */
public class SpawnParticleSystem implements Packet, ToClientPacket {
   public static final int PACKET_ID = 341;
   public static final boolean IS_COMPRESSED = false;
   public static final int NULLABLE_BIT_FIELD_SIZE = 1;
   public static final int FIXED_BLOCK_SIZE = 32;
   public static final int VARIABLE_FIELD_COUNT = 1;
   public static final int VARIABLE_BLOCK_START = 32;
   public static final int MAX_SIZE = 16419;

   @Override
   public int getId() {
      return PACKET_ID;
   }

   @Nonnull
   @Override
   public NetworkChannel getChannel() {
      return NetworkChannel.Default;
   }

   @Nonnull
   public String particleSystemId = "";
   public double x;
   public double y;
   public double z;
   public float scale = 1.0F;
   @Nullable
   public Color color;

   public SpawnParticleSystem() {
   }

   public SpawnParticleSystem(@Nonnull String particleSystemId, double x, double y, double z, float scale, @Nullable Color color) {
      this.particleSystemId = particleSystemId;
      this.x = x;
      this.y = y;
      this.z = z;
      this.scale = scale;
      this.color = color;
   }

   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) throw ProtocolException.invalidOffset("SpawnParticleSystem", offset, (int) mem.byteSize());
      // 33 is the 32-byte fixed block plus the one byte that even the shortest length prefix of
      // the id takes, so an empty id still needs 33 bytes. The sum is a long, so a large offset
      // cannot overflow int before the comparison.
      long needed = offset + 33L;
      if (needed > mem.byteSize()) throw ProtocolException.bufferTooSmall("SpawnParticleSystem", (int) Math.min(needed, Integer.MAX_VALUE), (int) mem.byteSize());
   }

   @Nonnull
   public static SpawnParticleSystem toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static SpawnParticleSystem toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      byte nullBits = mem.get(PacketIO.PROTO_BYTE, offset + 0);
      int off = offset + 32;
      // The packed value carries the id's byte length in its low 32 bits and the size of its
      // length prefix in its high 32 bits, as the advance below shows. Both are needed to step
      // past the string.
      long idPacked = VarInt.getWithLength(mem, off);
      // Constructor arguments are evaluated left to right, so the id is decoded before any fixed
      // field is checked. The tint is read only when bit 0 of the null bits is set; otherwise
      // bytes 29..31 are ignored.
      SpawnParticleSystem result = new SpawnParticleSystem(
         PacketIO.readVarString("ParticleSystemId", mem, off, 0, 4096, idPacked),
         PacketIO.requireFinite(mem.get(PacketIO.PROTO_DOUBLE, offset + 1), "X"),
         PacketIO.requireFinite(mem.get(PacketIO.PROTO_DOUBLE, offset + 9), "Y"),
         PacketIO.requireFinite(mem.get(PacketIO.PROTO_DOUBLE, offset + 17), "Z"),
         PacketIO.requireFinite(mem.get(PacketIO.PROTO_FLOAT, offset + 25), "Scale"),
         (nullBits & 1) != 0 ? Color.toObject(mem, offset + 29) : null
      );
      // Example: a 10-byte id with a 1-byte prefix moves off from offset+32 to offset+43, which is
      // where the cursor is left for the next reader.
      off += (int) idPacked + (int) (idPacked >>> 32);
      if (cursor != null) cursor.position = off;
      return result;
   }

   @Override
   public int serialize(@Nonnull MemorySegment mem, int offset) {
      // Only bit 0 is used, and it is set exactly when a tint is present, matching the check in
      // toObject.
      mem.set(PacketIO.PROTO_BYTE, offset + 0, (byte) (this.color != null ? 1 : 0));
      mem.set(PacketIO.PROTO_DOUBLE, offset + 1, PacketIO.requireFinite(this.x, "X"));
      mem.set(PacketIO.PROTO_DOUBLE, offset + 9, PacketIO.requireFinite(this.y, "Y"));
      mem.set(PacketIO.PROTO_DOUBLE, offset + 17, PacketIO.requireFinite(this.z, "Z"));
      mem.set(PacketIO.PROTO_FLOAT, offset + 25, PacketIO.requireFinite(this.scale, "Scale"));
      if (this.color != null) {
         this.color.serialize(mem, offset + 29);
      } else {
         // Zeroing the three tint bytes keeps the output independent of whatever the buffer held
         // before, so equal packets give equal bytes.
         mem.asSlice(offset + 29, 3).fill((byte) 0);
      }

      // The 4096 limit passed here matches the one toObject reads with. The result is the full
      // encoded length: 32 fixed bytes plus what writeVarString wrote.
      return 32 + PacketIO.writeVarString(mem, offset + 32, this.particleSystemId, 4096);
   }

   @Override
   public int computeSize() {
      // Must agree with serialize, since callers can size a buffer from it: 32 fixed bytes plus
      // the id with its length prefix.
      return 32 + PacketIO.stringSize(this.particleSystemId);
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) return true;
      if (!(obj instanceof SpawnParticleSystem other)) return false;
      // Coordinates and scale compare with ==, and the tint uses Objects.equals, so two absent
      // tints are equal.
      return this.particleSystemId.equals(other.particleSystemId)
         && this.x == other.x
         && this.y == other.y
         && this.z == other.z
         && this.scale == other.scale
         && Objects.equals(this.color, other.color);
   }

   @Override
   public int hashCode() {
      return Objects.hash(this.particleSystemId, this.x, this.y, this.z, this.scale, this.color);
   }
}
