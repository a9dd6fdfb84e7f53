/*
 * Encodes a docked workspace item into a MemorySegment and back: a 24-byte fixed block with the
 * relative size, the index and four offset slots, then the id and title key strings, a
 * VarInt-counted array of insert locations and a type-tagged window. serialize writes those
 * variable fields in that order and stores each start, relative to byte 24, in its slot. toObject
 * reads them in the same order and rejects any slot that differs from the running position. The
 * static getters read one field in place, checking only that its slot lies within the buffer.
 */
package com.hypixel.hytale.protocol.packets.asseteditor;

import com.hypixel.hytale.protocol.io.PacketIO;
import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.ReadCursor;
import com.hypixel.hytale.protocol.io.VarInt;

import java.lang.foreign.MemorySegment;
import java.util.Arrays;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AssetEditorWorkspaceDockItem {
  public static final int NULLABLE_BIT_FIELD_SIZE = 0;
  /**
   * Inline fields: relativeSize as a float at byte 0 and index as an int at byte 4; the int slots
   * at 8, 12, 16 and 20 bring the block to byte 24.
   */
  public static final int FIXED_BLOCK_SIZE = 8;
  public static final int VARIABLE_FIELD_COUNT = 4;
  public static final int VARIABLE_BLOCK_START = 24;
  public static final int MAX_SIZE = 49153063;

  @Nonnull
  public String id = "";
  @Nonnull
  public String titleKey = "";
  @Nonnull
  public AssetEditorWorkspaceInsertLocation[] location = new AssetEditorWorkspaceInsertLocation[0];
  public float relativeSize = 1.0F;
  public int index = 0;
  /**
   * Left null by the no-argument constructor; serialize and computeSize dereference it, so assign
   * it before calling either.
   */
  @Nonnull
  public AssetEditorWorkspaceWindow window;

  public AssetEditorWorkspaceDockItem() {
  }

  public AssetEditorWorkspaceDockItem(@Nonnull String id, @Nonnull String titleKey, @Nonnull AssetEditorWorkspaceInsertLocation[] location, float relativeSize, int index, @Nonnull AssetEditorWorkspaceWindow window) {
    this.id = id;
    this.titleKey = titleKey;
    this.location = location;
    this.relativeSize = relativeSize;
    this.index = index;
    this.window = window;
  }

  /**
   * Shares the location array and the window with other; clone copies the array instead.
   */
  public AssetEditorWorkspaceDockItem(@Nonnull AssetEditorWorkspaceDockItem other) {
    this.id = other.id;
    this.titleKey = other.titleKey;
    this.location = other.location;
    this.relativeSize = other.relativeSize;
    this.index = other.index;
    this.window = other.window;
  }

  /**
   * Covers only the 24-byte fixed block after a non-negative offset; the variable fields are
   * bounds-checked as each one is read.
   */
  public static void requireBounds(MemorySegment mem, int offset) {
    if (offset < 0) {
      throw ProtocolException.invalidOffset("AssetEditorWorkspaceDockItem", offset, (int) mem.byteSize());
    }
    long needed = offset + 24L;
    if (needed > mem.byteSize()) {
      throw ProtocolException.bufferTooSmall("AssetEditorWorkspaceDockItem", (int) Math.min(needed, Integer.MAX_VALUE), (int) mem.byteSize());
    }
  }

  public static String getId(MemorySegment mem) { return getId(mem, 0); }
  /**
   * Takes the start from the slot at byte 8 as an offset past byte 24; unlike toObject, the slot
   * need not follow the packed order.
   */
  public static String getId(MemorySegment mem, int offset) {
    return PacketIO.readVarString("Id", mem, offset + getValidatedOffset(mem, offset, 8, 24, "Id"), 4096000);
  }

  public static String getTitleKey(MemorySegment mem) { return getTitleKey(mem, 0); }
  public static String getTitleKey(MemorySegment mem, int offset) {
    return PacketIO.readVarString("TitleKey", mem, offset + getValidatedOffset(mem, offset, 12, 24, "TitleKey"), 4096000);
  }

  public static AssetEditorWorkspaceInsertLocation[] getLocation(MemorySegment mem) { return getLocation(mem, 0); }
  /**
   * A VarInt count followed by one 4-byte int per element: three locations with a one-byte count
   * span 13 bytes. The end is computed in long so a large count cannot overflow int. A count over
   * 4096000, or an end past the segment, throws before the array is allocated.
   */
  public static AssetEditorWorkspaceInsertLocation[] getLocation(MemorySegment mem, int offset) {
    int off = offset + getValidatedOffset(mem, offset, 16, 24, "Location");
    long packed = VarInt.getWithLength(mem, off);
    if (packed == -1L) throw ProtocolException.invalidVarInt("Location");
    int len = (int) packed;
    if (len > 4096000) throw ProtocolException.arrayTooLong("Location", len, 4096000);
    int lenOffset = (int) (packed >>> 32);
    if (off + lenOffset + (long) len * 4 > mem.byteSize()) throw ProtocolException.bufferTooSmall("Location", (int) Math.min(off + lenOffset + (long) len * 4, Integer.MAX_VALUE), (int) mem.byteSize());
    off += lenOffset;
    AssetEditorWorkspaceInsertLocation[] data = new AssetEditorWorkspaceInsertLocation[len];
    for (int i = 0; i < len; i++) {
      data[i] = AssetEditorWorkspaceInsertLocation.fromValue(mem.get(PacketIO.PROTO_INT, off + i * 4));
    }
    return data;
  }

  public static float getRelativeSize(MemorySegment mem) { return getRelativeSize(mem, 0); }
  public static float getRelativeSize(MemorySegment mem, int offset) {
    // NaN and infinities throw here, as they do in toObject and serialize.
    return PacketIO.requireFinite(mem.get(PacketIO.PROTO_FLOAT, offset + 0), "RelativeSize");
  }

  public static int getIndex(MemorySegment mem) { return getIndex(mem, 0); }
  public static int getIndex(MemorySegment mem, int offset) {
    return mem.get(PacketIO.PROTO_INT, offset + 4);
  }

  public static AssetEditorWorkspaceWindow getWindow(MemorySegment mem) { return getWindow(mem, 0); }
  public static AssetEditorWorkspaceWindow getWindow(MemorySegment mem, int offset) {
    return AssetEditorWorkspaceWindow.toObject(mem, offset + getValidatedOffset(mem, offset, 20, 24, "Window"));
  }

  /**
   * Turns the slot at base + slotPosition into an offset from base: a stored 10 with varBlockStart
   * 24 returns 34. Negative values, or values beyond the bytes left after the fixed block, throw.
   */
  private static int getValidatedOffset(MemorySegment buffer, int base, int slotPosition, int varBlockStart, String fieldName) {
    int offset = buffer.get(PacketIO.PROTO_INT, base + slotPosition);
    if (offset < 0 || offset > buffer.byteSize() - base - varBlockStart) {
      throw ProtocolException.invalidOffset(fieldName, offset, (int) buffer.byteSize());
    }
    return varBlockStart + offset;
  }

  /**
   * slotPosition is absolute here. The stored value must equal expected, so any gap, overlap or
   * reordering between fields throws.
   */
  private static void requireSlot(MemorySegment mem, int slotPosition, int expected, String fieldName) {
    int slot = mem.get(PacketIO.PROTO_INT, slotPosition);
    if (slot != expected) throw ProtocolException.nonCanonicalLayout(fieldName, slot, expected);
  }

  public static AssetEditorWorkspaceDockItem toObject(MemorySegment mem) { return toObject(mem, 0, null); }
  public static AssetEditorWorkspaceDockItem toObject(MemorySegment mem, int offset) { return toObject(mem, offset, null); }
  /**
   * Tracks varPos as the distance from byte 24 to the next unread byte, and checks each slot
   * against it before decoding that field. When no cursor is passed, a private one serves the
   * nested window decode; a passed cursor ends just past this item.
   */
  public static AssetEditorWorkspaceDockItem toObject(MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
    requireBounds(mem, offset);
    int varBase = offset + 24;
    int varPos = 0;
    ReadCursor walkCursor = cursor != null ? cursor : new ReadCursor();

    requireSlot(mem, offset + 8, varPos, "Id");
    int off = varBase + varPos;
    long idPacked = VarInt.getWithLength(mem, off);
    String idValue = PacketIO.readVarString("Id", mem, off, 0, 4096000, idPacked);
    // Advances by the VarInt value plus its byte length: a value of 3 with a one-byte prefix moves
    // varPos to 4, which the TitleKey slot must then hold.
    varPos += (int) idPacked + (int) (idPacked >>> 32);

    requireSlot(mem, offset + 12, varPos, "TitleKey");
    int titleKeyOff = varBase + varPos;
    long titleKeyPacked = VarInt.getWithLength(mem, titleKeyOff);
    String titleKeyValue = PacketIO.readVarString("TitleKey", mem, titleKeyOff, 0, 4096000, titleKeyPacked);
    varPos += (int) titleKeyPacked + (int) (titleKeyPacked >>> 32);

    requireSlot(mem, offset + 16, varPos, "Location");
    int locationOff = varBase + varPos;
    long packed = VarInt.getWithLength(mem, locationOff);
    if (packed == -1L) throw ProtocolException.invalidVarInt("Location");
    int len = (int) packed;
    if (len > 4096000) throw ProtocolException.arrayTooLong("Location", len, 4096000);
    int lenOffset = (int) (packed >>> 32);
    if (locationOff + lenOffset + (long) len * 4 > mem.byteSize()) throw ProtocolException.bufferTooSmall("Location", (int) Math.min(locationOff + lenOffset + (long) len * 4, Integer.MAX_VALUE), (int) mem.byteSize());
    locationOff += lenOffset;
    AssetEditorWorkspaceInsertLocation[] locationValue = new AssetEditorWorkspaceInsertLocation[len];
    for (int i = 0; i < len; i++) {
      locationValue[i] = AssetEditorWorkspaceInsertLocation.fromValue(mem.get(PacketIO.PROTO_INT, locationOff + i * 4));
    }
    varPos = (locationOff + len * 4) - varBase;

    requireSlot(mem, offset + 20, varPos, "Window");
    AssetEditorWorkspaceWindow windowValue = AssetEditorWorkspaceWindow.toObject(mem, varBase + varPos, walkCursor);
    // The window's length is not known beforehand, so its end is taken from where its decoder left
    // the cursor.
    varPos = walkCursor.position - varBase;

    AssetEditorWorkspaceDockItem result = new AssetEditorWorkspaceDockItem(
      idValue,
      titleKeyValue,
      locationValue,
      PacketIO.requireFinite(mem.get(PacketIO.PROTO_FLOAT, offset + 0), "RelativeSize"),
      mem.get(PacketIO.PROTO_INT, offset + 4),
      windowValue
    );
    if (cursor != null) cursor.position = varBase + varPos;
    return result;
  }

  /**
   * Returns the number of bytes written, which equals computeSize; the segment must already hold
   * that many bytes from offset. A non-finite relativeSize throws before anything is written.
   */
  public int serialize(@Nonnull MemorySegment mem, int offset) {
    PacketIO.requireFinite(relativeSize, "RelativeSize");
    mem.set(PacketIO.PROTO_FLOAT, offset + 0, relativeSize);
    mem.set(PacketIO.PROTO_INT, offset + 4, index);
    int varOffset = offset + 24;

    // Each slot stores the field's start minus offset minus 24. So the id slot always holds 0, and
    // each later slot holds the combined length of the fields before it, which toObject requires.
    mem.set(PacketIO.PROTO_INT, offset + 8, varOffset - offset - 24);
    varOffset += PacketIO.writeVarString(mem, varOffset, id, 4096000);

    mem.set(PacketIO.PROTO_INT, offset + 12, varOffset - offset - 24);
    varOffset += PacketIO.writeVarString(mem, varOffset, titleKey, 4096000);

    mem.set(PacketIO.PROTO_INT, offset + 16, varOffset - offset - 24);
    // This throws only after id and titleKey are already written to the segment.
    if (location.length > 4096000) throw ProtocolException.arrayTooLong("Location", location.length, 4096000);
    varOffset += VarInt.set(mem, varOffset, location.length);
    for (int i = 0; i < location.length; i++) {
      mem.set(PacketIO.PROTO_INT, varOffset + i * 4, location[i].getValue());
    }
    varOffset += location.length * 4;

    mem.set(PacketIO.PROTO_INT, offset + 20, varOffset - offset - 24);
    varOffset += window.serializeWithTypeId(mem, varOffset);
    return varOffset - offset;
  }

  /**
   * Sums the same pieces that serialize writes, so callers can size the buffer first.
   */
  public int computeSize() {
    int size = 24;
    size += PacketIO.stringSize(id);
    size += PacketIO.stringSize(titleKey);
    size += VarInt.size(location.length) + location.length * 4;
    size += window.computeSizeWithTypeId();
    return size;
  }

  /**
   * Copies the location array, whose enum elements can be shared, but shares the strings and the
   * window object with this item.
   */
  public AssetEditorWorkspaceDockItem clone() {
    AssetEditorWorkspaceDockItem copy = new AssetEditorWorkspaceDockItem();
    copy.id = this.id;
    copy.titleKey = this.titleKey;
    copy.location = java.util.Arrays.copyOf(this.location, this.location.length);
    copy.relativeSize = this.relativeSize;
    copy.index = this.index;
    copy.window = this.window;
    return copy;
  }

  /**
   * Compares all six fields, location element by element and relativeSize with ==.
   */
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (!(obj instanceof AssetEditorWorkspaceDockItem)) return false;
    AssetEditorWorkspaceDockItem other = (AssetEditorWorkspaceDockItem) obj;
    return java.util.Objects.equals(this.id, other.id) && java.util.Objects.equals(this.titleKey, other.titleKey) && java.util.Arrays.equals(this.location, other.location) && this.relativeSize == other.relativeSize && this.index == other.index && java.util.Objects.equals(this.window, other.window);
  }

  public int hashCode() {
    int result = 1;
    result = 31 * result + java.util.Objects.hashCode(id);
    result = 31 * result + java.util.Objects.hashCode(titleKey);
    result = 31 * result + java.util.Arrays.hashCode(location);
    result = 31 * result + Float.hashCode(relativeSize);
    result = 31 * result + Integer.hashCode(index);
    result = 31 * result + java.util.Objects.hashCode(window);
    return result;
  }
}
