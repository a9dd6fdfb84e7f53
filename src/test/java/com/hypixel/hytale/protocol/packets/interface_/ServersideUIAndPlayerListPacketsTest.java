package com.hypixel.hytale.protocol.packets.interface_;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.hypixel.hytale.protocol.Color;
import com.hypixel.hytale.protocol.RoundTrip;
import com.hypixel.hytale.protocol.io.PacketIO;
import com.hypixel.hytale.protocol.io.ProtocolException;

import java.lang.foreign.MemorySegment;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ServersideUIAndPlayerListPacketsTest {
   @Test
   void uiCommandBatchesRoundTripWithinTheirLimit() {
      ServersideUICommand[] commands = {
         new SetPropertyServersideUICommand("Feedback", new UIStringDataValue("ok")),
         new InsertCollectionItemServersideUICommand("List", 3, new UIIntDataValue(4)),
         new RemoveCollectionItemServersideUICommand("List", 0)
      };
      RoundTrip.check(new ApplyServersideUICommands(UISurfaceKind.Hud, "Hytale.TestHudWidget", commands), ApplyServersideUICommands::toObject);
      RoundTrip.check(new ApplyServersideUICommands(), ApplyServersideUICommands::toObject);

      ServersideUICommand[] tooMany = new ServersideUICommand[65];
      java.util.Arrays.fill(tooMany, commands[2]);
      assertThrows(ProtocolException.class, () -> RoundTrip.encode(new ApplyServersideUICommands(UISurfaceKind.Page, "p", tooMany)));
      MemorySegment mem = RoundTrip.encode(new ApplyServersideUICommands(UISurfaceKind.Page, "p", commands));
      mem.set(PacketIO.PROTO_BYTE, 0, (byte)UISurfaceKind.VALUES.length);
      assertThrows(ProtocolException.class, () -> ApplyServersideUICommands.toObject(mem), "unknown surface kind");
   }

   @Test
   void playerListEntriesRoundTripWithAndWithoutAColour() {
      UUID uuid = UUID.randomUUID();
      RoundTrip.check(new UpdateServerPlayerListEntry(uuid, "Ålice", new Color((byte)-1, (byte)0, (byte)7), true), UpdateServerPlayerListEntry::toObject);
      RoundTrip.check(new UpdateServerPlayerListEntry(uuid, "bob", null, false), UpdateServerPlayerListEntry::toObject);
   }
}
