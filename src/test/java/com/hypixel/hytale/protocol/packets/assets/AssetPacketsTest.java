/*
 * Round-trips asset update packets for input action configs, root interactions and stingers. Each
 * carries an update type and an int-keyed map, which may be populated, empty or null. The decoders
 * are then expected to refuse an out-of-range enum byte, a count far larger than the buffer, and a
 * malformed VarInt.
 */
package com.hypixel.hytale.protocol.packets.assets;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.hypixel.hytale.protocol.BarBeatPosition;
import com.hypixel.hytale.protocol.InputActionConfig;
import com.hypixel.hytale.protocol.InputKey;
import com.hypixel.hytale.protocol.InteractionCooldown;
import com.hypixel.hytale.protocol.RootInteraction;
import com.hypixel.hytale.protocol.RoundTrip;
import com.hypixel.hytale.protocol.Stinger;
import com.hypixel.hytale.protocol.TempoSettings;
import com.hypixel.hytale.protocol.UpdateType;
import com.hypixel.hytale.protocol.io.PacketIO;
import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.VarInt;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AssetPacketsTest {
   @Test
   void assetUpdatePacketsRoundTrip() {
      // The keys 0 and 3 are not contiguous, and one value is a default config.
      Map<Integer, InputActionConfig> configs = new HashMap<>();
      configs.put(0, new InputActionConfig("Jump", null, null, null, InputKey.Space, null, (byte)0, null, null));
      configs.put(3, new InputActionConfig());
      for (UpdateInputActionConfigs packet : List.of(
         new UpdateInputActionConfigs(UpdateType.Init, 4, configs),
         new UpdateInputActionConfigs(UpdateType.Remove, 0, null)
      )) {
         RoundTrip.check(packet, UpdateInputActionConfigs::toObject);
      }

      // The root interaction has populated and empty int arrays and a cooldown with mixed boolean
      // flags.
      RootInteraction root = new RootInteraction(
         "Sword_Swing", new int[]{3, 4, 9}, new int[0], new InteractionCooldown(1.5F, 0.0F, 1, false, true, false), true, 0.25F
      );
      for (UpdateRootInteractions packet : List.of(
         new UpdateRootInteractions(UpdateType.AddOrUpdate, Map.of(1, root, 2, new RootInteraction())),
         new UpdateRootInteractions(UpdateType.Init, null)
      )) {
         RoundTrip.check(packet, UpdateRootInteractions::toObject);
      }

      Stinger stinger = new Stinger("Boss_Intro", 12, new BarBeatPosition(2, 3, 10.0F), new TempoSettings(120.0F, 4, 4), true);
      // Stingers are covered with a populated map and with an empty map; the empty map must decode
      // as empty rather than as null.
      for (UpdateStingers packet : List.of(
         new UpdateStingers(UpdateType.Init, Map.of(5, stinger, 6, new Stinger())),
         new UpdateStingers(UpdateType.Remove, Map.of())
      )) {
         RoundTrip.check(packet, UpdateStingers::toObject);
      }

      MemorySegment mem = RoundTrip.encode(new UpdateStingers(UpdateType.Init, Map.of(5, stinger)));
      // Byte 1 is overwritten with 3, which the test expects to be no valid enum value.
      mem.set(PacketIO.PROTO_BYTE, 1, (byte)3);
      assertThrows(ProtocolException.class, () -> UpdateStingers.toObject(mem), "unknown enum value");
      // A count far beyond what the buffer holds fails before anything is allocated.
      MemorySegment big = Arena.ofAuto().allocate(8);
      big.set(PacketIO.PROTO_BYTE, 0, (byte)1);
      VarInt.set(big, 2, 4_000_000);
      assertThrows(ProtocolException.class, () -> UpdateRootInteractions.toObject(big));
      MemorySegment empty = RoundTrip.encode(new UpdateRootInteractions(UpdateType.Init, Map.of()));
      // In the encoding of an empty map, byte 2 is replaced with 0x80, which sets only the high
      // bit; the test expects this to be refused as a malformed VarInt.
      empty.set(PacketIO.PROTO_BYTE, 2, (byte)0x80);
      assertThrows(ProtocolException.class, () -> UpdateRootInteractions.toObject(empty), "malformed VarInt");
   }
}
