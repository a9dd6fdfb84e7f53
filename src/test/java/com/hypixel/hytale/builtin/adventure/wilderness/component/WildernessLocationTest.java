/*
 * Places a section at (0,4,0) and an owned RespawnBlock linked to it through BlockStateInfo. It
 * waits until the player's Wilderness component exists and is non-empty, then decodes a
 * WildernessLocation config from BSON and runs find. Every position found must lie at least two
 * chunks from chunk 0 on x or z, and within 32 blocks of y 128.
 */
package com.hypixel.hytale.builtin.adventure.wilderness.component;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.builtin.BuiltinTestServer;
import com.hypixel.hytale.builtin.adventure.wilderness.WildernessPlugin;
import com.hypixel.hytale.builtin.adventure.worldevents.condition.location.EventLocation;
import com.hypixel.hytale.builtin.crafting.CraftingPlugin;
import com.hypixel.hytale.builtin.adventure.worldevents.util.Vector3iList;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.universe.world.chunk.section.ChunkSection;
import com.hypixel.hytale.server.core.universe.world.meta.state.RespawnBlock;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Path;
import java.util.UUID;

import org.bson.BsonDocument;
import org.joml.Vector3i;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The wilderness location finds positions around a player, in the player's wild cells only: an owned bed makes its
 * column and the columns next to it tame.
 */
class WildernessLocationTest {
   @TempDir
   Path dir;

   @Test
   void findsPositionsAwayFromOwnedBeds() throws Exception {
      try (BuiltinTestServer server = new BuiltinTestServer(this.dir, CraftingPlugin.class, WildernessPlugin.class)) {
         server.onWorld(() -> {
            Store<ChunkStore> chunks = server.world.getChunkStore().getStore();
            Holder<ChunkStore> section = ChunkStore.REGISTRY.newHolder();
            section.addComponent(ChunkSection.getComponentType(), new ChunkSection(null, 0, 4, 0, false));
            Ref<ChunkStore> sectionRef = chunks.addEntity(section, AddReason.SPAWN);
            RespawnBlock bed = new RespawnBlock();
            // An owner is set so that the bed counts as owned; any id serves.
            bed.setOwnerUUID(UUID.randomUUID());
            Holder<ChunkStore> block = ChunkStore.REGISTRY.newHolder();
            block.addComponent(RespawnBlock.getComponentType(), bed);
            // The section and the bed block are separate chunk-store entities; BlockStateInfo
            // links the block to sectionRef by its packed index.
            block.addComponent(BlockModule.BlockStateInfo.getComponentType(), new BlockModule.BlockStateInfo(ChunkUtil.indexBlock(5, 130, 5), sectionRef));
            chunks.addEntity(block, AddReason.SPAWN);
            return null;
         });
         Ref<EntityStore> player = server.player.getReference();
         // The component is filled off the test thread, so the test polls for a non-empty one
         // before searching.
         BuiltinTestServer.await(() -> wilderness(server, player) != null && !wilderness(server, player).empty());

         // Searches a horizontal distance of 10 to 100 from the player.
         EventLocation location = WildernessLocation.Config.CODEC
            .decode(BsonDocument.parse("{\"MinHorizontalDistance\": 10, \"MaxHorizontalDistance\": 100}"), new ExtraInfo())
            .create();
         // find returns a future, which is joined before the list leaves onWorld.
         Vector3iList found = server.onWorld(() -> location.find(player.getStore()).join());
         assertFalse(found.empty());
         for (int i = 0; i < found.size(); i++) {
            Vector3i position = found.get(i, new Vector3i());
            // The larger of the absolute chunk x and z must be at least 2, which rules out chunk 0
            // and the eight chunks around it. A position in chunk (1,-1) gives max(1,1) = 1 and
            // would fail.
            assertTrue(Math.max(Math.abs(ChunkUtil.chunkCoordinate(position.x)), Math.abs(ChunkUtil.chunkCoordinate(position.z))) >= 2, position.toString());
            // y must stay within 32 of 128, so anything from 96 to 160 passes.
            assertTrue(Math.abs(position.y - 128) <= 32, position.toString());
         }
      }
   }

   private static Wilderness wilderness(BuiltinTestServer server, Ref<EntityStore> player) {
      try {
         return server.onWorld(() -> player.getStore().getComponent(player, Wilderness.getComponentType()));
      } catch (Exception e) {
         // Checked exceptions from onWorld are wrapped so that the helper works inside the await
         // lambda.
         throw new IllegalStateException(e);
      }
   }
}
