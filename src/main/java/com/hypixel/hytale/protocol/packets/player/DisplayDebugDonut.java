/*
 * Carries one debug donut shape to the client as packet 115 on the Default channel. It is a fixed
 * 68-byte block with nothing variable after it. toObject checks that the 68 bytes fit, reads each
 * field at its fixed offset and builds the object through the full constructor. serialize writes
 * the same offsets in the same order, and computeSize and serialize both report 68. Every float
 * and the colour pass through PacketIO.requireFinite on the way in and out, while flags, an int,
 * is copied as is.
 */
package com.hypixel.hytale.protocol.packets.player;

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

import org.joml.Vector3f;

/**
 * Shows a debug donut for a while: a flat ring of the given height around the position, between the two radii,
 * covering angle radians centred on heading (whose forward direction is (sin, cos) in x and z). Flags as in
 * {@link DisplayDebugText}.
 */
public class DisplayDebugDonut implements Packet, ToClientPacket {
   public static final int PACKET_ID = 115;
   public static final boolean IS_COMPRESSED = false;
   public static final int NULLABLE_BIT_FIELD_SIZE = 0;
   /**
    * x, y, z doubles at 0; outer radius, inner radius, height, heading and angle floats at 24; the colour at 44,
    * opacity at 56, time at 60 and flags at 64.
    */
   public static final int FIXED_BLOCK_SIZE = 68;
   public static final int VARIABLE_FIELD_COUNT = 0;
   public static final int VARIABLE_BLOCK_START = 68;
   /**
    * Equals FIXED_BLOCK_SIZE because every field has a fixed place, so the encoded size never
    * varies.
    */
   public static final int MAX_SIZE = 68;
   public double x;
   public double y;
   public double z;
   public float outerRadius;
   public float innerRadius;
   public float height;
   public float heading;
   public float angle;
   @Nonnull
   public Vector3f color = new Vector3f();
   public float opacity;
   public float time;
   /**
    * Read and written as a raw int; no bit is checked or masked here.
    */
   public int flags;

   @Override
   public int getId() {
      return PACKET_ID;
   }

   @Nonnull
   @Override
   public NetworkChannel getChannel() {
      return NetworkChannel.Default;
   }

   public DisplayDebugDonut() {
   }

   public DisplayDebugDonut(
      double x, double y, double z, float outerRadius, float innerRadius, float height, float heading, float angle,
      @Nonnull Vector3f color, float opacity, float time, int flags
   ) {
      this.x = x;
      this.y = y;
      this.z = z;
      this.outerRadius = outerRadius;
      this.innerRadius = innerRadius;
      this.height = height;
      this.heading = heading;
      this.angle = angle;
      this.color = color;
      this.opacity = opacity;
      this.time = time;
      this.flags = flags;
   }

   /**
    * needed is a long, so a large offset does not wrap. For example, offset 2147483640 gives
    * needed 2147483708, which is compared as a long, and the size reported in the exception is
    * clamped to 2147483647.
    */
   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("DisplayDebugDonut", offset, (int)mem.byteSize());
      } else {
         long needed = offset + 68L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("DisplayDebugDonut", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
         }
      }
   }

   @Nonnull
   public static DisplayDebugDonut toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static DisplayDebugDonut toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static DisplayDebugDonut toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      // The arguments run in constructor order, which matches the offset order of the layout, so
      // the reads go from front to back.
      DisplayDebugDonut result = new DisplayDebugDonut(
         PacketIO.requireFinite(mem.get(PacketIO.PROTO_DOUBLE, offset + 0), "X"),
         PacketIO.requireFinite(mem.get(PacketIO.PROTO_DOUBLE, offset + 8), "Y"),
         PacketIO.requireFinite(mem.get(PacketIO.PROTO_DOUBLE, offset + 16), "Z"),
         PacketIO.requireFinite(mem.get(PacketIO.PROTO_FLOAT, offset + 24), "OuterRadius"),
         PacketIO.requireFinite(mem.get(PacketIO.PROTO_FLOAT, offset + 28), "InnerRadius"),
         PacketIO.requireFinite(mem.get(PacketIO.PROTO_FLOAT, offset + 32), "Height"),
         PacketIO.requireFinite(mem.get(PacketIO.PROTO_FLOAT, offset + 36), "Heading"),
         PacketIO.requireFinite(mem.get(PacketIO.PROTO_FLOAT, offset + 40), "Angle"),
         (Vector3f)PacketIO.requireFinite(PacketIO.readVector3f(mem, offset + 44), "Color"),
         PacketIO.requireFinite(mem.get(PacketIO.PROTO_FLOAT, offset + 56), "Opacity"),
         PacketIO.requireFinite(mem.get(PacketIO.PROTO_FLOAT, offset + 60), "Time"),
         mem.get(PacketIO.PROTO_INT, offset + 64)
      );
      // Nothing variable follows, so the cursor always moves exactly 68 bytes past offset.
      if (cursor != null) {
         cursor.position = offset + 68;
      }

      return result;
   }

   @Override
   public int serialize(@Nonnull MemorySegment mem, int offset) {
      // There is no requireBounds call here: mem must already hold 68 bytes from offset, or the
      // MemorySegment write throws after the earlier fields have been stored.
      mem.set(PacketIO.PROTO_DOUBLE, offset + 0, PacketIO.requireFinite(this.x, "X"));
      mem.set(PacketIO.PROTO_DOUBLE, offset + 8, PacketIO.requireFinite(this.y, "Y"));
      mem.set(PacketIO.PROTO_DOUBLE, offset + 16, PacketIO.requireFinite(this.z, "Z"));
      mem.set(PacketIO.PROTO_FLOAT, offset + 24, PacketIO.requireFinite(this.outerRadius, "OuterRadius"));
      mem.set(PacketIO.PROTO_FLOAT, offset + 28, PacketIO.requireFinite(this.innerRadius, "InnerRadius"));
      mem.set(PacketIO.PROTO_FLOAT, offset + 32, PacketIO.requireFinite(this.height, "Height"));
      mem.set(PacketIO.PROTO_FLOAT, offset + 36, PacketIO.requireFinite(this.heading, "Heading"));
      mem.set(PacketIO.PROTO_FLOAT, offset + 40, PacketIO.requireFinite(this.angle, "Angle"));
      PacketIO.writeVector3f(mem, offset + 44, PacketIO.requireFinite(this.color, "Color"));
      mem.set(PacketIO.PROTO_FLOAT, offset + 56, PacketIO.requireFinite(this.opacity, "Opacity"));
      mem.set(PacketIO.PROTO_FLOAT, offset + 60, PacketIO.requireFinite(this.time, "Time"));
      mem.set(PacketIO.PROTO_INT, offset + 64, this.flags);
      // The same constant as computeSize; the buffer the caller passes needs at least this many
      // bytes from offset.
      return 68;
   }

   @Override
   public int computeSize() {
      return 68;
   }

   @Override
   public DisplayDebugDonut clone() {
      // Copies the colour so the clone's vector can change on its own; every other field is a
      // primitive.
      return new DisplayDebugDonut(
         this.x, this.y, this.z, this.outerRadius, this.innerRadius, this.height, this.heading, this.angle, new Vector3f(this.color), this.opacity,
         this.time, this.flags
      );
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof DisplayDebugDonut other)) {
         return false;
      } else {
         return this.x == other.x
            && this.y == other.y
            && this.z == other.z
            && this.outerRadius == other.outerRadius
            && this.innerRadius == other.innerRadius
            && this.height == other.height
            && this.heading == other.heading
            && this.angle == other.angle
            && this.color.equals(other.color)
            && this.opacity == other.opacity
            && this.time == other.time
            && this.flags == other.flags;
      }
   }

   @Override
   public int hashCode() {
      // Objects.hash boxes every field, so the hash follows all twelve values that equals
      // compares.
      return Objects.hash(
         this.x, this.y, this.z, this.outerRadius, this.innerRadius, this.height, this.heading, this.angle, this.color, this.opacity, this.time, this.flags
      );
   }
}
