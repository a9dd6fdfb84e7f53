/*
 * Base of the window variants a dock item can hold, encoded as a VarInt type id followed by the
 * subtype's payload. toObject reads the id and passes the rest to the matching subtype decoder
 * inside a nested section of the cursor, which is exited even when decoding throws.
 * serializeWithTypeId and computeSizeWithTypeId write and measure that same id-plus-payload form.
 */
package com.hypixel.hytale.protocol.packets.asseteditor;

import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.ReadCursor;
import com.hypixel.hytale.protocol.io.VarInt;

import java.lang.foreign.MemorySegment;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class AssetEditorWorkspaceWindow {
  public static final int MAX_SIZE = 5;


  public static AssetEditorWorkspaceWindow toObject(MemorySegment mem) { return toObject(mem, 0, null); }

  public static AssetEditorWorkspaceWindow toObject(MemorySegment mem, int offset) { return toObject(mem, offset, null); }

  public static AssetEditorWorkspaceWindow toObject(MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
    long typeIdPacked = VarInt.getWithLength(mem, offset);
    int typeId = (int) typeIdPacked;
    int typeIdLen = (int) (typeIdPacked >>> 32);
    ReadCursor walkCursor = cursor != null ? cursor : new ReadCursor();
    walkCursor.enterNested("AssetEditorWorkspaceWindow");
    try {
      AssetEditorWorkspaceWindow window;
      // These ids must stay in step with getTypeId: 0 is the text editor, 1 properties and 2
      // preview; any other id throws.
      switch (typeId) {
        case 0:
          window = AssetEditorWorkspaceTextEditorWindow.toObject(mem, offset + typeIdLen, walkCursor);
          break;
        case 1:
          window = AssetEditorWorkspacePropertiesWindow.toObject(mem, offset + typeIdLen, walkCursor);
          break;
        case 2:
          window = AssetEditorWorkspacePreviewWindow.toObject(mem, offset + typeIdLen, walkCursor);
          break;
        default:
          throw ProtocolException.unknownPolymorphicType("AssetEditorWorkspaceWindow", typeId);
      }
      return window;
    } finally {
      walkCursor.exitNested();
    }
  }

  /**
   * The inverse of the dispatch in toObject; a subclass not listed here throws
   * IllegalStateException when it is serialized or measured.
   */
  public int getTypeId() {
    if (this instanceof AssetEditorWorkspaceTextEditorWindow textEditorWindow) return 0;
    if (this instanceof AssetEditorWorkspacePropertiesWindow propertiesWindow) return 1;
    if (this instanceof AssetEditorWorkspacePreviewWindow previewWindow) return 2;
    throw new IllegalStateException("Unknown subtype: " + getClass().getName());
  }

  public abstract int serialize(@Nonnull MemorySegment mem, int offset);

  public abstract int computeSize();

  public int serializeWithTypeId(@Nonnull MemorySegment mem, int offset) {
    int len = VarInt.set(mem, offset, getTypeId());
    // Returns the full length, id bytes plus payload, so the caller can advance past the whole
    // window.
    return len + serialize(mem, offset + len);
  }

  public int computeSizeWithTypeId() {
    return VarInt.size(getTypeId()) + computeSize();
  }
}
