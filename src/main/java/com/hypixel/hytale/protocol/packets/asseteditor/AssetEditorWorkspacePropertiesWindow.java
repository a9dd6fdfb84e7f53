/*
 * A payload-free window variant, identified on the wire solely by type id 1 in front of it, which
 * the base class handles. Decoding validates the start offset, builds a new instance and sets a
 * supplied cursor to that offset, since nothing follows. Encoding writes no bytes and returns 0,
 * and computeSize agrees, so the base class's id-plus-payload length is just the id.
 */
package com.hypixel.hytale.protocol.packets.asseteditor;

import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.ReadCursor;

import java.lang.foreign.MemorySegment;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AssetEditorWorkspacePropertiesWindow extends AssetEditorWorkspaceWindow {
  public static final int NULLABLE_BIT_FIELD_SIZE = 0;
  public static final int FIXED_BLOCK_SIZE = 0;
  public static final int VARIABLE_FIELD_COUNT = 0;
  public static final int VARIABLE_BLOCK_START = 0;
  public static final int MAX_SIZE = 0;

  public AssetEditorWorkspacePropertiesWindow() {
  }


  public static void requireBounds(MemorySegment mem, int offset) {
    if (offset < 0) {
      throw ProtocolException.invalidOffset("AssetEditorWorkspacePropertiesWindow", offset, (int) mem.byteSize());
    }
    // The check needs zero bytes, so only a negative offset or one past the segment end throws; an
    // offset equal to the size is accepted.
    long needed = offset + 0L;
    if (needed > mem.byteSize()) {
      throw ProtocolException.bufferTooSmall("AssetEditorWorkspacePropertiesWindow", (int) Math.min(needed, Integer.MAX_VALUE), (int) mem.byteSize());
    }
  }


  public static AssetEditorWorkspacePropertiesWindow toObject(MemorySegment mem) { return toObject(mem, 0, null); }

  public static AssetEditorWorkspacePropertiesWindow toObject(MemorySegment mem, int offset) { return toObject(mem, offset, null); }

  public static AssetEditorWorkspacePropertiesWindow toObject(MemorySegment mem, int base, @Nullable ReadCursor cursor) {
    requireBounds(mem, base);
    AssetEditorWorkspacePropertiesWindow result = new AssetEditorWorkspacePropertiesWindow();
    if (cursor != null) cursor.position = base + 0;
    return result;
  }

  @Override
  public int serialize(@Nonnull MemorySegment mem, int offset) {
    int varOffset = 0;
    return varOffset;
  }

  @Override
  public int computeSize() {
    int size = 0;
    return size;
  }

  @Override
  public AssetEditorWorkspacePropertiesWindow clone() {
    return new AssetEditorWorkspacePropertiesWindow();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    // With no fields to compare, every instance equals every other, consistent with hashCode
    // returning 0.
    if (!(obj instanceof AssetEditorWorkspacePropertiesWindow other)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    return 0;
  }
}
