/*
 * Lists the dock positions a workspace item can be inserted at, each paired with the int sent on
 * the wire.
 */
package com.hypixel.hytale.protocol.packets.asseteditor;

import com.hypixel.hytale.protocol.io.ProtocolException;

public enum AssetEditorWorkspaceInsertLocation {
  TabPanel(0),
  Center(1),
  Top(2),
  Left(3),
  Right(4),
  Bottom(5),
  DocumentTop(6),
  DocumentLeft(7),
  DocumentRight(8),
  DocumentBottom(9),
  RootTop(10),
  RootLeft(11),
  RootRight(12),
  RootBottom(13);


  private final int value;

  AssetEditorWorkspaceInsertLocation(int value) {
    this.value = value;
  }

  public static final AssetEditorWorkspaceInsertLocation[] VALUES = values();

  public int getValue() {
    return this.value;
  }

  public static AssetEditorWorkspaceInsertLocation fromValue(int value) {
    // Indexing VALUES works because each value equals its declaration position, 0 through 13; any
    // other int throws.
    if (value >= 0 && value < VALUES.length) return VALUES[value];
    throw ProtocolException.invalidEnumValue("AssetEditorWorkspaceInsertLocation", value);
  }
}
