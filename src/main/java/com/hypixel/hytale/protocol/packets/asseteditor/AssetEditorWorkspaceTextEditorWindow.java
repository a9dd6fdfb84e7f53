/*
 * A window variant with an empty payload, recognised by type id 0, which the base class writes and
 * reads ahead of it. toObject checks that the offset is non-negative and within the segment,
 * creates a new instance and moves any supplied cursor to that offset, because no bytes are
 * consumed. serialize leaves the segment untouched and returns 0, the same as computeSize.
 */
package com.hypixel.hytale.protocol.packets.asseteditor;

import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.ReadCursor;

import java.lang.foreign.MemorySegment;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AssetEditorWorkspaceTextEditorWindow extends AssetEditorWorkspaceWindow {
  public static final int NULLABLE_BIT_FIELD_SIZE = 0;
  public static final int FIXED_BLOCK_SIZE = 0;
  public static final int VARIABLE_FIELD_COUNT = 0;
  public static final int VARIABLE_BLOCK_START = 0;
  public static final int MAX_SIZE = 0;

  public AssetEditorWorkspaceTextEditorWindow() {
  }


  public static void requireBounds(MemorySegment mem, int offset) {
    if (offset < 0) {
      throw ProtocolException.invalidOffset("AssetEditorWorkspaceTextEditorWindow", offset, (int) mem.byteSize());
    }
    // Zero bytes are required, so the only failures are a negative offset or one beyond the end of
    // the segment.
    long needed = offset + 0L;
    if (needed > mem.byteSize()) {
      throw ProtocolException.bufferTooSmall("AssetEditorWorkspaceTextEditorWindow", (int) Math.min(needed, Integer.MAX_VALUE), (int) mem.byteSize());
    }
  }


  public static AssetEditorWorkspaceTextEditorWindow toObject(MemorySegment mem) { return toObject(mem, 0, null); }

  public static AssetEditorWorkspaceTextEditorWindow toObject(MemorySegment mem, int offset) { return toObject(mem, offset, null); }

  public static AssetEditorWorkspaceTextEditorWindow toObject(MemorySegment mem, int base, @Nullable ReadCursor cursor) {
    requireBounds(mem, base);
    AssetEditorWorkspaceTextEditorWindow result = new AssetEditorWorkspaceTextEditorWindow();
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
  public AssetEditorWorkspaceTextEditorWindow clone() {
    return new AssetEditorWorkspaceTextEditorWindow();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    // All instances are interchangeable, so this reduces to a type check; hashCode returns 0 to
    // stay consistent.
    if (!(obj instanceof AssetEditorWorkspaceTextEditorWindow other)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    return 0;
  }
}
