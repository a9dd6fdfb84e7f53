/*
 * Checks world packets by encoding them into memory segments, decoding them back with each
 * packet's static toObject decoder, and corrupting encoded bytes to see the decoder refuse them.
 * Each test pairs round trips at edge values with ProtocolException cases on both encode and
 * decode, so range and count limits are enforced on both sides of the wire. RoundTrip supplies the
 * encode and check helpers, and the corruptions address fields by fixed byte offsets in the
 * encoded layout.
 */
package com.hypixel.hytale.protocol.packets.world;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.InstantData;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.RoundTrip;
import com.hypixel.hytale.protocol.io.PacketIO;
import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.VarInt;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.util.List;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class WorldPacketsTest {
   @Test
   void chunkGridPacketsRoundTripAndCheckRanges() {
      // The two grids cover positive and negative values, each byte field at both 1 and 4, and a
      // zero vector.
      for (AddBoundedChunkGrid packet : List.of(
         new AddBoundedChunkGrid(1, (byte)1, (byte)4, (byte)2, 77, new Vector3f(0.5F, -2.0F, 8.0F)),
         new AddBoundedChunkGrid(-5, (byte)4, (byte)1, (byte)1, -1, new Vector3f())
      )) {
         RoundTrip.check(packet, AddBoundedChunkGrid::toObject);
      }

      RoundTrip.check(new RemoveChunkGrid(12), RemoveChunkGrid::toObject);
      // A minimal valid grid gives a known layout that the next lines corrupt in place.
      MemorySegment mem = RoundTrip.encode(new AddBoundedChunkGrid(1, (byte)1, (byte)1, (byte)1, 0, new Vector3f()));
      // Overwrites one byte field with 5, one above the 4 used in the round trips, which the
      // decoder must refuse.
      mem.set(PacketIO.PROTO_BYTE, 5, (byte)5);
      assertThrows(ProtocolException.class, () -> AddBoundedChunkGrid.toObject(mem));
      // Restores the valid byte so the next refusal is caused only by the NaN float.
      mem.set(PacketIO.PROTO_BYTE, 5, (byte)1);
      mem.set(PacketIO.PROTO_FLOAT, 15, Float.NaN);
      assertThrows(ProtocolException.class, () -> AddBoundedChunkGrid.toObject(mem));
      // A zero byte field is refused already at encode time, before anything reaches the wire.
      assertThrows(ProtocolException.class, () -> RoundTrip.encode(new AddBoundedChunkGrid(1, (byte)0, (byte)1, (byte)1, 0, new Vector3f())));
   }

   @Test
   void blockDamagesRoundTripWithinTheirLimit() {
      for (BlockDamageCmd[] cmds : List.of(
         new BlockDamageCmd[0],
         new BlockDamageCmd[]{new BlockDamageCmd((short)0, 1.0F, 0.0F), new BlockDamageCmd((short)4095, 0.25F, -0.5F)}
      )) {
         // Both the empty array and one holding the short 4095 and signed floats must survive the
         // round trip.
         RoundTrip.check(new UpdateBlockDamages(3, 1, -2, 30, cmds), UpdateBlockDamages::toObject);
      }

      // One entry past the count the encoder accepts; every slot shares one default command
      // because only the count matters.
      BlockDamageCmd[] tooMany = new BlockDamageCmd[32769];
      java.util.Arrays.fill(tooMany, new BlockDamageCmd());
      assertThrows(ProtocolException.class, () -> RoundTrip.encode(new UpdateBlockDamages(0, 0, 0, 0, tooMany)), "array over its limit");
      // A zeroed buffer with a length prefix of 32769 written at offset 16; the decoder must
      // refuse the count rather than try to read that many entries.
      MemorySegment mem = Arena.ofAuto().allocate(21);
      VarInt.set(mem, 16, 32769);
      assertThrows(ProtocolException.class, () -> UpdateBlockDamages.toObject(mem));
      MemorySegment nanHealth = RoundTrip.encode(new UpdateBlockDamages(0, 0, 0, 0, new BlockDamageCmd[]{new BlockDamageCmd()}));
      // Positive infinity in the one command's float must be refused just like NaN, so the check
      // is for finite values.
      nanHealth.set(PacketIO.PROTO_FLOAT, 19, Float.POSITIVE_INFINITY);
      assertThrows(ProtocolException.class, () -> UpdateBlockDamages.toObject(nanHealth));
   }

   @Test
   void heightmapAndBlockStatePacketsRoundTrip() {
      // 1024 heights filled with the int minimum plus one real value exercise the extreme of every
      // entry.
      int[] heights = new int[1024];
      java.util.Arrays.fill(heights, Integer.MIN_VALUE);
      heights[33] = 120;
      List<Packet> packets = List.of(
         new UpdateBlockDamage(2, new BlockPosition(-10, 64, 300), 0.5F, -0.25F),
         new ServerSetHeight(2, -33, 47, 81),
         new ServerSetHeights(2, -1, 1, new SetHeightCmd[]{new SetHeightCmd((short)0, 64), new SetHeightCmd((short)1023, Integer.MIN_VALUE)}),
         new SetChunkHeightmap(2, 0, 0, heights),
         new SetBlockAnimationSpeeds(2, 0, 3, -1, 7, new BlockAnimationSpeedEntry[]{new BlockAnimationSpeedEntry((short)5, 2.0F, 0.5F)}),
         new SetBlockMusicEmitter(2, new BlockPosition(1, 2, 3), new MusicEmitterConfig("Music_Tavern", 0.8F), 12_345L),
         new SetBlockMusicEmitter(0, new BlockPosition(1, 2, 3), null, 0L),
         new UpdateEditorTimeOverride(new InstantData(1_700_000_000L, 999_999_999), true)
      );
      for (Packet packet : packets) {
         // Dispatches on the runtime type to the matching decoder; a new packet kind needs its own
         // case here, or the default decodes it as an UpdateEditorTimeOverride.
         RoundTrip.check(packet, (mem, offset, cursor) -> switch (packet) {
            case UpdateBlockDamage p -> UpdateBlockDamage.toObject(mem, offset, cursor);
            case ServerSetHeight p -> ServerSetHeight.toObject(mem, offset, cursor);
            case ServerSetHeights p -> ServerSetHeights.toObject(mem, offset, cursor);
            case SetChunkHeightmap p -> SetChunkHeightmap.toObject(mem, offset, cursor);
            case SetBlockAnimationSpeeds p -> SetBlockAnimationSpeeds.toObject(mem, offset, cursor);
            case SetBlockMusicEmitter p -> SetBlockMusicEmitter.toObject(mem, offset, cursor);
            default -> UpdateEditorTimeOverride.toObject(mem, offset, cursor);
         });
      }

      // 1025 heights, one more than the 1024 that round-tripped, are refused on encode.
      assertThrows(ProtocolException.class, () -> RoundTrip.encode(new SetChunkHeightmap(0, 0, 0, new int[1025])), "array over its limit");
   }
}
