/*
 * A workspace window variant that carries no data of its own. On the wire it is only the type id
 * 2, which AssetEditorWorkspaceWindow writes and reads, followed by zero payload bytes. toObject
 * checks the start position, returns a new instance and leaves any cursor at that same position.
 * serialize writes nothing and reports 0 bytes, matching computeSize.
 */
package com.hypixel.hytale.protocol.packets.asseteditor;

import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.ReadCursor;

import java.lang.foreign.MemorySegment;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AssetEditorWorkspacePreviewWindow extends AssetEditorWorkspaceWindow {
  public static final int NULLABLE_BIT_FIELD_SIZE = 0;
  public static final int FIXED_BLOCK_SIZE = 0;
  public static final int VARIABLE_FIELD_COUNT = 0;
  public static final int VARIABLE_BLOCK_START = 0;
  public static final int MAX_SIZE = 0;

  public AssetEditorWorkspacePreviewWindow() {
  }


  public static void requireBounds(MemorySegment mem, int offset) {
    if (offset < 0) {
      throw ProtocolException.invalidOffset("AssetEditorWorkspacePreviewWindow", offset, (int) mem.byteSize());
    }
    // With no payload, an offset equal to the segment size still passes, so a preview window that
    // ends exactly at the buffer's end decodes.
    long needed = offset + 0L;
    if (needed > mem.byteSize()) {
      throw ProtocolException.bufferTooSmall("AssetEditorWorkspacePreviewWindow", (int) Math.min(needed, Integer.MAX_VALUE), (int) mem.byteSize());
    }
  }


  public static AssetEditorWorkspacePreviewWindow toObject(MemorySegment mem) { return toObject(mem, 0, null); }

  public static AssetEditorWorkspacePreviewWindow toObject(MemorySegment mem, int offset) { return toObject(mem, offset, null); }

  public static AssetEditorWorkspacePreviewWindow toObject(MemorySegment mem, int base, @Nullable ReadCursor cursor) {
    requireBounds(mem, base);
    AssetEditorWorkspacePreviewWindow result = new AssetEditorWorkspacePreviewWindow();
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
  public AssetEditorWorkspacePreviewWindow clone() {
    return new AssetEditorWorkspacePreviewWindow();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    // Any two instances compare equal, which matches the constant hash code of 0.
    if (!(obj instanceof AssetEditorWorkspacePreviewWindow other)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    return 0;
  }
}
