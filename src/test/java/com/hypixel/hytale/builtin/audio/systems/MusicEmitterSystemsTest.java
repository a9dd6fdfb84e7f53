/*
 * Boots a test server with the audio plugin, spawns a chunk section and a block entity that
 * carries a decoded music emitter, and then reads the packets the server records for the joined
 * player. The block entity refers to the section through its block state info, and the announced
 * position must come back as (5, 130, 6). Only the emitter component is removed afterwards, and
 * that must produce a second packet with a null config. The helper rebuilds its list from the
 * recorded packets on every call, so indices 0 and 1 are the first and second emitter packets in
 * the order they were recorded.
 */
package com.hypixel.hytale.builtin.audio.systems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.builtin.BuiltinTestServer;
import com.hypixel.hytale.builtin.audio.AudioPlugin;
import com.hypixel.hytale.builtin.audio.components.MusicEmitterBlock;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.packets.world.SetBlockMusicEmitter;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.universe.world.chunk.section.ChunkSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.nio.file.Path;
import java.util.List;

import org.bson.BsonDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A music emitter block that appears is announced to the players who see its chunk, with its start time stamped, and
 * cleared on their side when its emitter is taken away.
 */
class MusicEmitterSystemsTest {
   @TempDir
   Path dir;

   @Test
   void emitterIsAnnouncedThenCleared() throws Exception {
      try (BuiltinTestServer server = new BuiltinTestServer(this.dir, AudioPlugin.class)) {
         // Decoded through the codec rather than built directly; the instance is kept so the
         // origin time the system stamps on it can be checked afterwards.
         MusicEmitterBlock emitter = MusicEmitterBlock.CODEC.decode(BsonDocument.parse("{\"MusicContainerId\": \"Cave\", \"Volume\": 0.5}"), new ExtraInfo());
         Ref<ChunkStore> block = server.onWorld(() -> {
            Store<ChunkStore> chunks = server.world.getChunkStore().getStore();
            Holder<ChunkStore> section = ChunkStore.REGISTRY.newHolder();
            // The section entity exists only so the block state info below has a section reference
            // to resolve the block against.
            section.addComponent(ChunkSection.getComponentType(), new ChunkSection(null, 0, 4, 0, false));
            Ref<ChunkStore> sectionRef = chunks.addEntity(section, AddReason.SPAWN);
            Holder<ChunkStore> holder = ChunkStore.REGISTRY.newHolder();
            // indexBlock packs the block coordinates; the assertion below expects them to come
            // back as exactly (5, 130, 6) in the packet.
            holder.addComponent(BlockModule.BlockStateInfo.getComponentType(), new BlockModule.BlockStateInfo(ChunkUtil.indexBlock(5, 130, 6), sectionRef));
            holder.addComponent(MusicEmitterBlock.getComponentType(), emitter);
            return chunks.addEntity(holder, AddReason.SPAWN);
         });
         // Waits instead of asserting at once, since the packet may be recorded only after the
         // world task has returned.
         BuiltinTestServer.await(() -> !emitters(server).isEmpty());
         SetBlockMusicEmitter shown = emitters(server).get(0);
         assertEquals(new BlockPosition(5, 130, 6), shown.position);
         assertEquals("Cave", shown.config.musicContainerId);
         // A freshly placed emitter starts at playback offset zero, while its origin time is
         // stamped with a positive epoch value.
         assertEquals(0L, shown.playbackOffsetMillis);
         assertTrue(emitter.getOriginEpochMillis() > 0L);

         server.onWorld(() -> {
            // Only the component is removed and the block entity stays; the expected clearing
            // packet is a second SetBlockMusicEmitter whose config is null.
            block.getStore().removeComponent(block, MusicEmitterBlock.getComponentType());
            return null;
         });
         BuiltinTestServer.await(() -> emitters(server).size() == 2);
         assertNull(emitters(server).get(1).config);
      }
   }

   /**
    * Filters the whole recorded list again on each call, so the await conditions see packets added
    * since the previous call.
    */
   private static List<SetBlockMusicEmitter> emitters(BuiltinTestServer server) {
      return server.sent.stream().filter(SetBlockMusicEmitter.class::isInstance).map(SetBlockMusicEmitter.class::cast).toList();
   }
}
