/*
 * Round-trips workspace definitions whose dock items use each window kind. It then damages one
 * dock item's encoding, with an unknown window type id and an out-of-range slot value, and expects
 * a ProtocolException each time.
 */
package com.hypixel.hytale.protocol.packets.asseteditor;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.hypixel.hytale.protocol.RoundTrip;
import com.hypixel.hytale.protocol.io.PacketIO;
import com.hypixel.hytale.protocol.io.ProtocolException;

import java.lang.foreign.MemorySegment;
import java.util.List;

import org.junit.jupiter.api.Test;

class AssetEditorWorkspaceTest {
   @Test
   void workspaceDefinitionsRoundTripWithEveryWindowKind() {
      // The text dock item has a single Center insert location and uses the text editor window
      // kind.
      AssetEditorWorkspaceDockItem text = new AssetEditorWorkspaceDockItem(
         "text", "editor.text", new AssetEditorWorkspaceInsertLocation[]{AssetEditorWorkspaceInsertLocation.Center}, 1.0F, 0,
         new AssetEditorWorkspaceTextEditorWindow()
      );
      // The props dock item has two insert locations and uses the properties window kind; it is
      // the one whose encoding is damaged below.
      AssetEditorWorkspaceDockItem props = new AssetEditorWorkspaceDockItem(
         "props", "editor.props", new AssetEditorWorkspaceInsertLocation[]{AssetEditorWorkspaceInsertLocation.Right, AssetEditorWorkspaceInsertLocation.RootBottom},
         0.3F, 2, new AssetEditorWorkspacePropertiesWindow()
      );
      // The preview dock item carries an empty label string, an empty location array and a
      // negative int.
      AssetEditorWorkspaceDockItem preview = new AssetEditorWorkspaceDockItem(
         "preview", "", new AssetEditorWorkspaceInsertLocation[0], 0.5F, -1, new AssetEditorWorkspacePreviewWindow()
      );
      // The definitions are one populated definition and one default-constructed definition.
      for (AssetEditorWorkspaceDefinition definition : List.of(
         new AssetEditorWorkspaceDefinition("default", "workspace.default", new AssetEditorWorkspaceDockItem[]{text, props, preview}),
         new AssetEditorWorkspaceDefinition()
      )) {
         RoundTrip.check(definition, AssetEditorWorkspaceDefinition::computeSize, AssetEditorWorkspaceDefinition::serialize, AssetEditorWorkspaceDefinition::toObject);
      }

      MemorySegment mem = RoundTrip.check(props, AssetEditorWorkspaceDockItem::computeSize, AssetEditorWorkspaceDockItem::serialize, AssetEditorWorkspaceDockItem::toObject);
      // The window's type id is the last byte.
      mem.set(PacketIO.PROTO_BYTE, mem.byteSize() - 1, (byte)7);
      assertThrows(ProtocolException.class, () -> AssetEditorWorkspaceDockItem.toObject(mem), "unknown window type");
      // A slot pointing past the end of the buffer is an offset out of range.
      mem.set(PacketIO.PROTO_INT, 20, 1000);
      assertThrows(ProtocolException.class, () -> AssetEditorWorkspaceDockItem.getWindow(mem));
   }
}
