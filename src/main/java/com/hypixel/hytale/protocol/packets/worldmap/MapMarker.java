/*
 * Encodes and decodes a marker as a 46-byte head followed by its variable fields. The head holds a
 * null bitfield at byte 0 (bit 1 compassIcon, bit 2 compassAlert), x, y and z doubles at 1, 9 and
 * 17, and the iconSize byte at 25. Five 4-byte slots at 26 to 45 give where id, name, icon,
 * compassIcon and compassAlert start, counted from byte 46. toObject walks the fields in that
 * order, checking each slot with requireSlot, and reads the alert through CompassAlertComponent,
 * which reports its end in a ReadCursor.
 */
package com.hypixel.hytale.protocol.packets.worldmap;

import com.hypixel.hytale.protocol.io.PacketIO;
import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.ReadCursor;
import com.hypixel.hytale.protocol.io.VarInt;

import java.lang.foreign.MemorySegment;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A marker on the world map: its id, name, icon and position, and the compass icon and alert shown
 * for it.
 */
public class MapMarker {
   public static final int NULLABLE_BIT_FIELD_SIZE = 1;
   public static final int FIXED_BLOCK_SIZE = 26;
   public static final int VARIABLE_FIELD_COUNT = 5;
   public static final int VARIABLE_BLOCK_START = 46;
   public static final int MAX_SIZE = 1677721600;
   @Nonnull
   public String id = "";
   @Nonnull
   public String name = "";
   @Nonnull
   public String icon = "";
   public double x;
   public double y;
   public double z;
   @Nonnull
   public MapMarkerIconSize iconSize = MapMarkerIconSize.Default;
   @Nullable
   public String compassIcon;
   @Nullable
   public CompassAlertComponent compassAlert;

   public MapMarker() {
   }

   public MapMarker(@Nonnull String id, @Nonnull String name, @Nonnull String icon, double x, double y, double z, @Nonnull MapMarkerIconSize iconSize, @Nullable String compassIcon, @Nullable CompassAlertComponent compassAlert) {
      this.id = id;
      this.name = name;
      this.icon = icon;
      this.x = x;
      this.y = y;
      this.z = z;
      this.iconSize = iconSize;
      this.compassIcon = compassIcon;
      this.compassAlert = compassAlert;
   }

   public MapMarker(@Nonnull MapMarker other) {
      this.id = other.id;
      this.name = other.name;
      this.icon = other.icon;
      this.x = other.x;
      this.y = other.y;
      this.z = other.z;
      this.iconSize = other.iconSize;
      this.compassIcon = other.compassIcon;
      // Shares the compassAlert object with the source, whereas clone gives the copy its own
      // alert.
      this.compassAlert = other.compassAlert;
   }

   /**
    * Covers only the 46-byte head. The variable fields are left to the readers that follow in
    * toObject.
    */
   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("MapMarker", offset, (int)mem.byteSize());
      } else {
         long needed = offset + 46L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("MapMarker", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
         }
      }
   }

   /**
    * Reads byte 0 unchecked, so it is only valid after requireBounds.
    */
   public static boolean hasCompassIcon(@Nonnull MemorySegment mem, int offset) {
      byte b = mem.get(PacketIO.PROTO_BYTE, offset + 0);
      return (b & 1) != 0;
   }

   public static boolean hasCompassAlert(@Nonnull MemorySegment mem, int offset) {
      byte b = mem.get(PacketIO.PROTO_BYTE, offset + 0);
      return (b & 2) != 0;
   }

   /**
    * slotPosition is absolute. A slot must equal where the previous field ended, or -1 when its
    * field is absent.
    */
   private static void requireSlot(@Nonnull MemorySegment mem, int slotPosition, int expected, @Nonnull String fieldName) {
      // Example: if the id ends 3 bytes into the variable block, the name slot at byte 30 must
      // hold 3. A gap, an overlap or a reordering gives a different value and is rejected, so only
      // the one layout serialize produces is accepted.
      int slot = mem.get(PacketIO.PROTO_INT, slotPosition);
      if (slot != expected) {
         throw ProtocolException.nonCanonicalLayout(fieldName, slot, expected);
      }
   }

   @Nonnull
   public static MapMarker toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static MapMarker toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static MapMarker toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      int varBase = offset + 46;
      int off = varBase;
      // CompassAlertComponent reports its end only through a cursor, so a new one is created when
      // the caller passes none.
      ReadCursor walkCursor = cursor != null ? cursor : new ReadCursor();
      String idValue;
      // The id must start at relative position 0, since off still equals varBase at this point.
      requireSlot(mem, offset + 26, off - varBase, "Id");
      long idPacked = VarInt.getWithLength(mem, off);
      idValue = PacketIO.readVarString("Id", mem, off, 0, 4096000, idPacked);
      // Skips the VarInt prefix (high 32 bits) and the string bytes (low 32 bits), leaving off
      // where the name must begin.
      off += (int)idPacked + (int)(idPacked >>> 32);

      String nameValue;
      requireSlot(mem, offset + 30, off - varBase, "Name");
      long namePacked = VarInt.getWithLength(mem, off);
      nameValue = PacketIO.readVarString("Name", mem, off, 0, 4096000, namePacked);
      off += (int)namePacked + (int)(namePacked >>> 32);

      String iconValue;
      requireSlot(mem, offset + 34, off - varBase, "Icon");
      long iconPacked = VarInt.getWithLength(mem, off);
      iconValue = PacketIO.readVarString("Icon", mem, off, 0, 4096000, iconPacked);
      off += (int)iconPacked + (int)(iconPacked >>> 32);

      String compassIconValue = null;
      if (hasCompassIcon(mem, offset)) {
         requireSlot(mem, offset + 38, off - varBase, "CompassIcon");
         long compassIconPacked = VarInt.getWithLength(mem, off);
         compassIconValue = PacketIO.readVarString("CompassIcon", mem, off, 0, 4096000, compassIconPacked);
         off += (int)compassIconPacked + (int)(compassIconPacked >>> 32);
      } else {
         // An absent field must have -1 in its slot. Any other value fails, even though nothing
         // would be read from it.
         requireSlot(mem, offset + 38, -1, "CompassIcon");
      }

      CompassAlertComponent compassAlertValue = null;
      if (hasCompassAlert(mem, offset)) {
         requireSlot(mem, offset + 42, off - varBase, "CompassAlert");
         compassAlertValue = CompassAlertComponent.toObject(mem, off, walkCursor);
         // off continues from where the alert's own reader stopped, which includes the alert's
         // optional icon string.
         off = walkCursor.position;
      } else {
         requireSlot(mem, offset + 42, -1, "CompassAlert");
      }

      MapMarker result = new MapMarker();
      // The fixed fields are read only after every slot has passed, and they do not depend on off.
      result.x = PacketIO.requireFinite(mem.get(PacketIO.PROTO_DOUBLE, offset + 1), "X");
      result.y = PacketIO.requireFinite(mem.get(PacketIO.PROTO_DOUBLE, offset + 9), "Y");
      result.z = PacketIO.requireFinite(mem.get(PacketIO.PROTO_DOUBLE, offset + 17), "Z");
      result.iconSize = MapMarkerIconSize.fromValue(mem.get(PacketIO.PROTO_BYTE, offset + 25));
      result.id = idValue;
      result.name = nameValue;
      result.icon = iconValue;
      result.compassIcon = compassIconValue;
      result.compassAlert = compassAlertValue;
      if (cursor != null) {
         // Ends just past the last present field; with no compass fields, that is just after the
         // icon string.
         cursor.position = off;
      }

      return result;
   }

   public int serialize(@Nonnull MemorySegment mem, int offset) {
      byte nullBits0 = 0;
      if (this.compassIcon != null) {
         nullBits0 |= 1;
      }

      if (this.compassAlert != null) {
         nullBits0 |= 2;
      }

      mem.set(PacketIO.PROTO_BYTE, offset + 0, nullBits0);
      PacketIO.requireFinite(this.x, "X");
      mem.set(PacketIO.PROTO_DOUBLE, offset + 1, this.x);
      PacketIO.requireFinite(this.y, "Y");
      mem.set(PacketIO.PROTO_DOUBLE, offset + 9, this.y);
      PacketIO.requireFinite(this.z, "Z");
      mem.set(PacketIO.PROTO_DOUBLE, offset + 17, this.z);
      mem.set(PacketIO.PROTO_BYTE, offset + 25, (byte)this.iconSize.getValue());
      int varOffset = offset + 46;
      // Each slot is written just before its field and holds varOffset - offset - 46, the field's
      // start relative to byte 46, so the id's slot is always 0.
      mem.set(PacketIO.PROTO_INT, offset + 26, varOffset - offset - 46);
      varOffset += PacketIO.writeVarString(mem, varOffset, this.id, 4096000);

      mem.set(PacketIO.PROTO_INT, offset + 30, varOffset - offset - 46);
      varOffset += PacketIO.writeVarString(mem, varOffset, this.name, 4096000);

      mem.set(PacketIO.PROTO_INT, offset + 34, varOffset - offset - 46);
      varOffset += PacketIO.writeVarString(mem, varOffset, this.icon, 4096000);

      if (this.compassIcon != null) {
         mem.set(PacketIO.PROTO_INT, offset + 38, varOffset - offset - 46);
         varOffset += PacketIO.writeVarString(mem, varOffset, this.compassIcon, 4096000);
      } else {
         mem.set(PacketIO.PROTO_INT, offset + 38, -1);
      }

      if (this.compassAlert != null) {
         mem.set(PacketIO.PROTO_INT, offset + 42, varOffset - offset - 46);
         // The alert's returned size moves varOffset past its bitfield, its fixed bytes and its
         // optional icon.
         varOffset += this.compassAlert.serialize(mem, varOffset);
      } else {
         mem.set(PacketIO.PROTO_INT, offset + 42, -1);
      }

      return varOffset - offset;
   }

   public int computeSize() {
      // The five slots are inside the 46, so absent optional fields add nothing. For example,
      // three empty strings and no compass fields give 46 plus three string sizes.
      int size = 46;
      size += PacketIO.stringSize(this.id);
      size += PacketIO.stringSize(this.name);
      size += PacketIO.stringSize(this.icon);
      if (this.compassIcon != null) {
         size += PacketIO.stringSize(this.compassIcon);
      }
      if (this.compassAlert != null) {
         size += this.compassAlert.computeSize();
      }

      return size;
   }

   @Override
   public MapMarker clone() {
      MapMarker copy = new MapMarker();
      copy.id = this.id;
      copy.name = this.name;
      copy.icon = this.icon;
      copy.x = this.x;
      copy.y = this.y;
      copy.z = this.z;
      copy.iconSize = this.iconSize;
      copy.compassIcon = this.compassIcon;
      // The immutable strings are shared, but the alert is cloned so changes to the copy's alert
      // do not reach this marker.
      copy.compassAlert = this.compassAlert != null ? this.compassAlert.clone() : null;
      return copy;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof MapMarker other)) {
         return false;
      } else {
         return Objects.equals(this.id, other.id)
            && Objects.equals(this.name, other.name)
            && Objects.equals(this.icon, other.icon)
            && this.x == other.x
            && this.y == other.y
            && this.z == other.z
            && Objects.equals(this.iconSize, other.iconSize)
            && Objects.equals(this.compassIcon, other.compassIcon)
            && Objects.equals(this.compassAlert, other.compassAlert);
      }
   }

   @Override
   public int hashCode() {
      return Objects.hash(this.id, this.name, this.icon, this.x, this.y, this.z, this.iconSize, this.compassIcon, this.compassAlert);
   }
}
