/*
 * Round-trips the UI-facing packets: chat messages, property-change notifications carrying every
 * UIDataValue kind, global resource path lists, view model type definitions, boss bars and UI
 * commands. It also checks the decoders' limits: enum ordinals out of range, an unknown data value
 * kind, lists nested beyond the depth limit, and arrays one element past their limits (257 paths,
 * 1025 enum names).
 */
package com.hypixel.hytale.protocol.packets.interface_;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.hypixel.hytale.protocol.FormattedMessage;
import com.hypixel.hytale.protocol.RoundTrip;
import com.hypixel.hytale.protocol.io.PacketIO;
import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.VarInt;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class InterfacePacketsTest {
   @Test
   void serverMessagesRoundTrip() {
      FormattedMessage message = new FormattedMessage();
      message.messageId = "server.chat.joined";
      // The parameter value starts with a non-ASCII character, so the multi-byte string must
      // round-trip inside the message.
      message.stringParams = new LinkedHashMap<>(Map.of("name", "Ålice"));
      // Both a default-constructed and a populated ServerMessage are covered.
      for (ServerMessage packet : List.of(new ServerMessage(), new ServerMessage(ChatType.Chat, message))) {
         RoundTrip.check(packet, ServerMessage::toObject);
      }

      MemorySegment mem = RoundTrip.encode(new ServerMessage());
      // Byte 0 of the default message's encoding becomes ChatType.VALUES.length, one past the last
      // valid ordinal.
      mem.set(PacketIO.PROTO_BYTE, 0, (byte)ChatType.VALUES.length);
      assertThrows(ProtocolException.class, () -> ServerMessage.toObject(mem), "unknown enum value");
   }

   @Test
   void propertyChangesRoundTripEveryDataValueKind() {
      // A LinkedHashMap fixes the order Name, Tint, Items, which the order check below compares
      // after decoding.
      Map<String, UIDataValue> properties = new LinkedHashMap<>();
      properties.put("Name", new UIStringDataValue("Steve"));
      properties.put("Tint", new UIColorDataValue((byte)1, (byte)2, (byte)3, (byte)-1));
      // The list mixes signed and unsigned int values, one of them -1.
      properties.put("Items", new UIListDataValue("Entry", new UIDataValue[]{new UIIntDataValue(1), new UIUIntDataValue(-1)}));
      FormattedMessage label = new FormattedMessage();
      label.rawText = "Label";
      // The list holds one value of each kind, several at their edges. (byte)200 is stored as -56
      // and (short)60000 as -5536, while the int and long values include MIN_VALUE, MAX_VALUE, -1
      // and -2.
      List<UIDataValue> values = List.of(
         new UIStringDataValue(""), new UIBoolDataValue(true), new UIByteDataValue((byte)200), new UISByteDataValue((byte)-8),
         new UIShortDataValue((short)-300), new UIUShortDataValue((short)60000), new UIIntDataValue(Integer.MIN_VALUE),
         new UIUIntDataValue(-2), new UILongDataValue(Long.MAX_VALUE), new UIULongDataValue(-1L), new UIFloatDataValue(0.5F),
         new UIDoubleDataValue(-1.0E300), new UIEnumDataValue(3L), new UIObjectDataValue("Form", properties, ""),
         new UIObjectDataValue("Empty", new LinkedHashMap<>(), null), new UIListDataValue("Entry", new UIDataValue[0]),
         new UIColorDataValue((byte)0, (byte)0, (byte)0, (byte)0), new UICommandDataValue("uidemo.refresh"),
         new UIFormattedMessageDataValue(label)
      );

      for (UIDataValue value : values) {
         // Each value is wrapped in a Hud notification with a non-empty context string.
         RoundTrip.check(new NotifyServersideUIPropertyChanged(UISurfaceKind.Hud, "demo", "Value", "ctx", value), NotifyServersideUIPropertyChanged::toObject);
      }

      // Empty strings and a null new value must round-trip as well.
      RoundTrip.check(new NotifyServersideUIPropertyChanged(UISurfaceKind.Page, "", "", "", null), NotifyServersideUIPropertyChanged::toObject);
      // Wire order of object properties survives the decode.
      MemorySegment mem = RoundTrip.encode(new NotifyServersideUIPropertyChanged(UISurfaceKind.Page, "p", "v", "", new UIObjectDataValue("Form", properties, "")));
      UIObjectDataValue decoded = (UIObjectDataValue)NotifyServersideUIPropertyChanged.toObject(mem).newValue;
      // The keys are compared as lists, so the order of the properties must match, not only their
      // contents.
      assertEquals(List.copyOf(properties.keySet()), List.copyOf(decoded.properties.keySet()));

      MemorySegment unknownKind = Arena.ofAuto().allocate(4);
      // The VarInt 99, written at offset 0, is expected to name no UIDataValue kind.
      VarInt.set(unknownKind, 0, 99);
      assertThrows(ProtocolException.class, () -> UIDataValue.toObject(unknownKind));
      // Lists nested far past the cursor's depth limit are refused rather than recursed.
      UIDataValue deep = new UIBoolDataValue(false);
      // Each of the 100 iterations wraps the previous value, giving 101 levels with the bool value
      // at the bottom.
      for (int i = 0; i < 100; i++) {
         deep = new UIListDataValue("L", new UIDataValue[]{deep});
      }

      // The value is written with its type id at offset 0. Only the decode below is expected to
      // throw.
      MemorySegment nested = Arena.ofAuto().allocate(deep.computeSizeWithTypeId());
      deep.serializeWithTypeId(nested, 0);
      assertThrows(ProtocolException.class, () -> UIDataValue.toObject(nested));
   }

   @Test
   void globalResourcePathsRoundTripWithinTheirLimit() {
      // Each packet type is checked with an empty array and with two paths, one of them containing
      // non-ASCII characters.
      for (String[] paths : List.of(new String[0], new String[]{"UI/Custom/Demo.ui", "UI/Custom/Ünïcode.ui"})) {
         RoundTrip.check(new RegisterServersideGlobalResources(paths), RegisterServersideGlobalResources::toObject);
         RoundTrip.check(new UnregisterServersideGlobalResources(paths), UnregisterServersideGlobalResources::toObject);
      }

      // There are 257 paths; encoding the packet is expected to fail before any bytes are decoded.
      String[] tooMany = new String[257];
      java.util.Arrays.fill(tooMany, "x");
      RegisterServersideGlobalResources packet = new RegisterServersideGlobalResources(tooMany);
      assertThrows(ProtocolException.class, () -> RoundTrip.encode(packet), "array over its limit");
      MemorySegment mem = Arena.ofAuto().allocate(600);
      // The count 257 is written at the start of a zeroed buffer, so decoding must refuse the same
      // limit from the read side.
      VarInt.set(mem, 0, 257);
      assertThrows(ProtocolException.class, () -> UnregisterServersideGlobalResources.toObject(mem));
   }

   @Test
   void viewModelTypesBossBarsAndUiCommandsRoundTrip() {
      Map<String, String> properties = new LinkedHashMap<>();
      // The property values here are type name strings, kept in insertion order by the
      // LinkedHashMap.
      properties.put("Title", "FormattedMessage");
      properties.put("Count", "Int32");
      InitViewModelTypes types = new InitViewModelTypes(
         new ViewModelClassDefinition[]{new ViewModelClassDefinition("Demo.Page", properties, null), new ViewModelClassDefinition("Demo.Sub", Map.of(), "Demo.Page")},
         new ViewModelEnumDefinition[]{new ViewModelEnumDefinition("Demo.Mode", new String[]{"Adventure", "Creative"})}
      );
      RoundTrip.check(types, InitViewModelTypes::toObject);
      RoundTrip.check(new InitViewModelTypes(), InitViewModelTypes::toObject);

      FormattedMessage name = new FormattedMessage();
      name.messageId = "npc.boss.name";
      // The boss bar is covered with a message name and with a null name, with the booleans
      // swapped between the two.
      RoundTrip.check(new UpdateBossBar(9, name, false, true, null), UpdateBossBar::toObject);
      RoundTrip.check(new UpdateBossBar(9, null, true, false, null), UpdateBossBar::toObject);

      for (ServersideUICommand command : List.of(
         new SetPropertyServersideUICommand("Form.Name", new UIStringDataValue("x")),
         new SetElementPropertyServersideUICommand("#Label", "Text", new UIBoolDataValue(true)),
         new InsertCollectionItemServersideUICommand("Items", 2, new UIListDataValue("Entry", new UIDataValue[0])),
         new RemoveCollectionItemServersideUICommand("Items", 0)
      )) {
         RoundTrip.check(command, ServersideUICommand::computeSizeWithTypeId, ServersideUICommand::serializeWithTypeId, ServersideUICommand::toObject);
      }

      // The 1025 names are nested inside an enum definition; encoding is expected to refuse them.
      String[] tooMany = new String[1025];
      java.util.Arrays.fill(tooMany, "A");
      assertThrows(ProtocolException.class, () -> RoundTrip.encode(new InitViewModelTypes(new ViewModelClassDefinition[0], new ViewModelEnumDefinition[]{new ViewModelEnumDefinition("E", tooMany)})));
   }
}
