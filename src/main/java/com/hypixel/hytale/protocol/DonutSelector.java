/*
 * Holds a ring-shaped target selector's geometry and converts it to and from a fixed 36-byte
 * record in a MemorySegment. toObject checks bounds, then reads seven fields at fixed offsets,
 * passing each through PacketIO.requireFinite with its wire name before storing it. serialize runs
 * the same check on each field just before writing it, and returns the record size. serialize and
 * computeSize override Selector's, so callers holding a Selector reach this layout through those
 * methods. The copy constructor and clone share the offset vector object rather than creating a
 * new one.
 */
package com.hypixel.hytale.protocol;

import com.hypixel.hytale.protocol.io.PacketIO;
import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.ReadCursor;
import org.joml.Vector3fc;

import java.lang.foreign.MemorySegment;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Selects targets in a ring around the attacker: between the two radii, within the angle around
 * the yaw offset, in a band of the given width and height, shifted by the offset.
 */
public class DonutSelector extends Selector {
   public static final int NULLABLE_BIT_FIELD_SIZE = 0;
   /**
    * Five floats take 20 bytes, the three-float offset vector takes 12 more and yawOffset takes 4,
    * giving 36 bytes with no variable part.
    */
   public static final int FIXED_BLOCK_SIZE = 36;
   public static final int VARIABLE_FIELD_COUNT = 0;
   public static final int VARIABLE_BLOCK_START = 36;
   public static final int MAX_SIZE = 36;
   public float minRadius;
   public float maxRadius;
   public float width;
   public float height;
   public float angle;
   /**
    * Starts as PacketIO.ZERO_VECTOR3, so a selector made with the no-argument constructor already
    * has a non-null offset to write.
    */
   @Nonnull
   public Vector3fc offset = PacketIO.ZERO_VECTOR3;
   public float yawOffset;

   public DonutSelector() {
   }

   public DonutSelector(float minRadius, float maxRadius, float width, float height, float angle, @Nonnull Vector3fc offset, float yawOffset) {
      this.minRadius = minRadius;
      this.maxRadius = maxRadius;
      this.width = width;
      this.height = height;
      this.angle = angle;
      this.offset = offset;
      this.yawOffset = yawOffset;
   }

   public DonutSelector(@Nonnull DonutSelector other) {
      this.minRadius = other.minRadius;
      this.maxRadius = other.maxRadius;
      this.width = other.width;
      this.height = other.height;
      this.angle = other.angle;
      this.offset = other.offset;
      this.yawOffset = other.yawOffset;
   }

   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("DonutSelector", offset, (int)mem.byteSize());
      } else {
         // Computed as a long so offset + 36 cannot wrap to a negative int. For offset 2147483620
         // the sum is 2147483656, beyond int range, and the reported figure is clamped to
         // Integer.MAX_VALUE.
         long needed = offset + 36L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("DonutSelector", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
         }
      }
   }

   @Nonnull
   public static DonutSelector toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static DonutSelector toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static DonutSelector toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      int varBase = offset + 36;
      int off = varBase;
      DonutSelector result = new DonutSelector();
      result.minRadius = PacketIO.requireFinite(mem.get(PacketIO.PROTO_FLOAT, offset + 0), "MinRadius");
      result.maxRadius = PacketIO.requireFinite(mem.get(PacketIO.PROTO_FLOAT, offset + 4), "MaxRadius");
      result.width = PacketIO.requireFinite(mem.get(PacketIO.PROTO_FLOAT, offset + 8), "Width");
      result.height = PacketIO.requireFinite(mem.get(PacketIO.PROTO_FLOAT, offset + 12), "Height");
      result.angle = PacketIO.requireFinite(mem.get(PacketIO.PROTO_FLOAT, offset + 16), "Angle");
      // The offset vector is read as one 12-byte unit from bytes 20 to 31 and checked as a whole,
      // so yawOffset follows at byte 32.
      result.offset = PacketIO.requireFinite(PacketIO.readVector3f(mem, offset + 20), "Offset");
      result.yawOffset = PacketIO.requireFinite(mem.get(PacketIO.PROTO_FLOAT, offset + 32), "YawOffset");
      // The cursor lands at offset + 36; for a record at 100 it points to 136.
      if (cursor != null) {
         cursor.position = off;
      }

      return result;
   }

   @Override
   public int serialize(@Nonnull MemorySegment mem, int offset) {
      // Each check runs right before its write, so if a later field fails, the earlier fields have
      // already been written to mem.
      PacketIO.requireFinite(this.minRadius, "MinRadius");
      mem.set(PacketIO.PROTO_FLOAT, offset + 0, this.minRadius);
      PacketIO.requireFinite(this.maxRadius, "MaxRadius");
      mem.set(PacketIO.PROTO_FLOAT, offset + 4, this.maxRadius);
      PacketIO.requireFinite(this.width, "Width");
      mem.set(PacketIO.PROTO_FLOAT, offset + 8, this.width);
      PacketIO.requireFinite(this.height, "Height");
      mem.set(PacketIO.PROTO_FLOAT, offset + 12, this.height);
      PacketIO.requireFinite(this.angle, "Angle");
      mem.set(PacketIO.PROTO_FLOAT, offset + 16, this.angle);
      PacketIO.requireFinite(this.offset, "Offset");
      PacketIO.writeVector3f(mem, offset + 20, this.offset);
      PacketIO.requireFinite(this.yawOffset, "YawOffset");
      mem.set(PacketIO.PROTO_FLOAT, offset + 32, this.yawOffset);
      int varOffset = offset + 36;
      return varOffset - offset;
   }

   @Override
   public int computeSize() {
      int size = 36;

      return size;
   }

   @Override
   public DonutSelector clone() {
      DonutSelector copy = new DonutSelector();
      copy.minRadius = this.minRadius;
      copy.maxRadius = this.maxRadius;
      copy.width = this.width;
      copy.height = this.height;
      copy.angle = this.angle;
      // Copies the reference, so the clone and the original point to the same vector object.
      copy.offset = this.offset;
      copy.yawOffset = this.yawOffset;
      return copy;
   }

   /**
    * Floats are compared with ==, and the offset vectors with Objects.equals, which relies on the
    * vector class's own equals.
    */
   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof DonutSelector other)) {
         return false;
      } else {
         return this.minRadius == other.minRadius
            && this.maxRadius == other.maxRadius
            && this.width == other.width
            && this.height == other.height
            && this.angle == other.angle
            && Objects.equals(this.offset, other.offset)
            && this.yawOffset == other.yawOffset;
      }
   }

   @Override
   public int hashCode() {
      return Objects.hash(this.minRadius, this.maxRadius, this.width, this.height, this.angle, this.offset, this.yawOffset);
   }
}
