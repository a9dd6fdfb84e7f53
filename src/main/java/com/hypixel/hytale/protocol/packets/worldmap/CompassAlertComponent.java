/*
 * Encodes and decodes a record with a 12-byte fixed block and one optional variable field. Byte 0
 * is a null bitfield (bit 1 for tint, bit 2 for icon), the two floats sit at bytes 1 and 5, and
 * the tint takes bytes 9 to 11. The icon string, when present, follows at byte 12. toObject reads
 * the bitfield through hasTint and hasIcon and reports where the record ended through the cursor,
 * which is how MapMarker finds the end of an embedded alert. computeSize must give exactly the
 * count serialize returns.
 */
package com.hypixel.hytale.protocol.packets.worldmap;

import com.hypixel.hytale.protocol.Color;
import com.hypixel.hytale.protocol.io.PacketIO;
import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.ReadCursor;
import com.hypixel.hytale.protocol.io.VarInt;

import java.lang.foreign.MemorySegment;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A compass alert of a map marker: icon and tint override the marker's own when set. The alert
 * lasts durationS seconds once in view and is dropped after timeoutS seconds out of view.
 */
public class CompassAlertComponent {
   public static final int NULLABLE_BIT_FIELD_SIZE = 1;
   public static final int FIXED_BLOCK_SIZE = 12;
   public static final int VARIABLE_FIELD_COUNT = 1;
   public static final int VARIABLE_BLOCK_START = 12;
   public static final int MAX_SIZE = 16384017;
   @Nullable
   public String icon;
   public float durationS;
   public float timeoutS;
   @Nullable
   public Color tint;

   public CompassAlertComponent() {
   }

   public CompassAlertComponent(@Nullable String icon, float durationS, float timeoutS, @Nullable Color tint) {
      this.icon = icon;
      this.durationS = durationS;
      this.timeoutS = timeoutS;
      this.tint = tint;
   }

   public CompassAlertComponent(@Nonnull CompassAlertComponent other) {
      this.icon = other.icon;
      this.durationS = other.durationS;
      this.timeoutS = other.timeoutS;
      this.tint = other.tint;
   }

   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("CompassAlertComponent", offset, (int)mem.byteSize());
      } else {
         long needed = offset + 12L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("CompassAlertComponent", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
         }
      }
   }

   /**
    * Reads the bitfield without a bounds check, so callers must run requireBounds first, as
    * toObject does.
    */
   public static boolean hasTint(@Nonnull MemorySegment mem, int offset) {
      byte b = mem.get(PacketIO.PROTO_BYTE, offset + 0);
      return (b & 1) != 0;
   }

   public static boolean hasIcon(@Nonnull MemorySegment mem, int offset) {
      byte b = mem.get(PacketIO.PROTO_BYTE, offset + 0);
      return (b & 2) != 0;
   }

   @Nonnull
   public static CompassAlertComponent toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static CompassAlertComponent toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static CompassAlertComponent toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      int varBase = offset + 12;
      int off = varBase;
      String iconValue = null;
      // The packed value holds the string's byte count in its low 32 bits and the VarInt prefix
      // length in its high 32 bits. off moves past both, so a 5-byte icon behind a 1-byte prefix
      // moves off by 6.
      if (hasIcon(mem, offset)) {
         long iconPacked = VarInt.getWithLength(mem, off);
         iconValue = PacketIO.readVarString("Icon", mem, off, 0, 4096000, iconPacked);
         off += (int)iconPacked + (int)(iconPacked >>> 32);
      }

      CompassAlertComponent result = new CompassAlertComponent();
      result.durationS = PacketIO.requireFinite(mem.get(PacketIO.PROTO_FLOAT, offset + 1), "DurationS");
      result.timeoutS = PacketIO.requireFinite(mem.get(PacketIO.PROTO_FLOAT, offset + 5), "TimeoutS");
      // Bytes 9 to 11 are read as a Color only when bit 1 is set. Otherwise they are ignored and
      // tint stays null.
      result.tint = hasTint(mem, offset) ? Color.toObject(mem, offset + 9) : null;
      result.icon = iconValue;
      if (cursor != null) {
         // Ends at offset + 12 without an icon, or just past the icon string with one.
         cursor.position = off;
      }

      return result;
   }

   public int serialize(@Nonnull MemorySegment mem, int offset) {
      // For example, tint set with icon null gives 1, both set give 3, and neither gives 0.
      byte nullBits0 = 0;
      if (this.tint != null) {
         nullBits0 |= 1;
      }

      if (this.icon != null) {
         nullBits0 |= 2;
      }

      mem.set(PacketIO.PROTO_BYTE, offset + 0, nullBits0);
      PacketIO.requireFinite(this.durationS, "DurationS");
      mem.set(PacketIO.PROTO_FLOAT, offset + 1, this.durationS);
      PacketIO.requireFinite(this.timeoutS, "TimeoutS");
      mem.set(PacketIO.PROTO_FLOAT, offset + 5, this.timeoutS);
      if (this.tint != null) {
         this.tint.serialize(mem, offset + 9);
      } else {
         // Zeroes the unused tint bytes so the whole fixed block is written even without a tint.
         // Equal objects therefore produce identical bytes.
         mem.asSlice(offset + 9, 3L).fill((byte)0);
      }

      int varOffset = offset + 12;
      if (this.icon != null) {
         varOffset += PacketIO.writeVarString(mem, varOffset, this.icon, 4096000);
      }

      return varOffset - offset;
   }

   public int computeSize() {
      int size = 12;
      if (this.icon != null) {
         // Only the string adds to the size, because the bitfield byte and tint bytes are already
         // counted in the 12.
         size += PacketIO.stringSize(this.icon);
      }

      return size;
   }

   @Override
   public CompassAlertComponent clone() {
      CompassAlertComponent copy = new CompassAlertComponent();
      copy.icon = this.icon;
      copy.durationS = this.durationS;
      copy.timeoutS = this.timeoutS;
      // The Color is cloned while the immutable icon String is shared. The copy constructor shares
      // the Color too.
      copy.tint = this.tint != null ? this.tint.clone() : null;
      return copy;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof CompassAlertComponent other)) {
         return false;
      } else {
         return Objects.equals(this.icon, other.icon)
            && this.durationS == other.durationS
            && this.timeoutS == other.timeoutS
            && Objects.equals(this.tint, other.tint);
      }
   }

   @Override
   public int hashCode() {
      return Objects.hash(this.icon, this.durationS, this.timeoutS, this.tint);
   }
}
