/*
 * Checks that client-to-server packets round-trip, and that ToServerPackets.decode chooses the
 * decoder from the packet id. It also expects decode to refuse the id of a packet that is not a
 * client packet, and an action name that is too long.
 */
package com.hypixel.hytale.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.packets.interaction.Dismount;
import com.hypixel.hytale.protocol.packets.interface_.NotifyServersideUIPropertyChanged;
import com.hypixel.hytale.protocol.packets.interface_.UIIntDataValue;
import com.hypixel.hytale.protocol.packets.interface_.UISurfaceKind;
import com.hypixel.hytale.protocol.packets.player.ClientInputAction;
import com.hypixel.hytale.protocol.packets.world.RemoveChunkGrid;

import java.lang.foreign.MemorySegment;
import java.util.List;

import org.junit.jupiter.api.Test;

class ToServerPacketsTest {
   @Test
   void clientPacketsDecodeByTheirId() {
      RoundTrip.check(new ClientInputAction("Jump", InputActionTrigger.Completed), ClientInputAction::toObject);
      // The non-ASCII action name checks that the string length is handled correctly for
      // multi-byte characters.
      RoundTrip.check(new ClientInputAction("ünïcode_action", InputActionTrigger.Started), ClientInputAction::toObject);
      RoundTrip.check(new Dismount(42), Dismount::toObject);

      for (ToServerPacket packet : List.<ToServerPacket>of(
         new ClientInputAction("Crouch", InputActionTrigger.Canceled),
         new Dismount(-1),
         new NotifyServersideUIPropertyChanged(UISurfaceKind.Page, "page", "Count", "", new UIIntDataValue(3))
      )) {
         // The id comes from getId and the bytes from RoundTrip.encode at offset 0; the decoded
         // packet must equal the original.
         assertEquals(packet, ToServerPackets.decode(packet.getId(), RoundTrip.encode(packet)));
      }

      MemorySegment body = RoundTrip.encode(new RemoveChunkGrid(1));
      // The body is a valid RemoveChunkGrid encoding, but its id is expected to be refused,
      // because it is not among the client packet ids.
      assertThrows(ProtocolException.class, () -> ToServerPackets.decode(RemoveChunkGrid.PACKET_ID, body), "not a client packet");
      // An action name of 129 characters is expected to raise a ProtocolException.
      assertThrows(ProtocolException.class, () -> ToServerPackets.decode(ClientInputAction.PACKET_ID, RoundTrip.encode(new ClientInputAction("x".repeat(129), InputActionTrigger.Started))));
   }
}
