/*
 * Places three rotated portal blocks in a started world, then checks the return point computed for
 * one of them and the timing of trigger removal for all three. Setup loads the plugins and the
 * portal asset, then starts a world with no stored chunks and a generator. All world access goes
 * through onWorld on the world's thread. Blocks are read from one BlockSection fetched once, so
 * the reads after removal see the later changes.
 */
package com.hypixel.hytale.builtin.instances.interactions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.hypixel.hytale.builtin.instances.InstancesPlugin;
import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.modules.LegacyModule;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.migrations.MigrationModule;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockOperations;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.provider.EmptyChunkStorageProvider;
import com.hypixel.hytale.server.core.universe.world.worldgen.TestWorldGen;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A teleport block: the return point is the centre of its hitbox with the offset and rotation turned by its facing, and
 * the trigger block is removed at once or after a delay, unless it was replaced meanwhile.
 */
class TeleportBlockUtilTest {
   @TempDir
   Path dir;
   private World world;
   private final PluginManager plugins = new PluginManager();

   /**
    * Stops the world only if it was created, waiting for the stop, then shuts down the plugins.
    */
   @AfterEach
   void stop() {
      if (this.world != null) {
         this.world.stop().join();
      }
      this.plugins.shutdown();
   }

   @Test
   void returnPointAndTriggerRemoval() throws Exception {
      new HytaleServer(this.dir.resolve("config.json"));
      this.plugins.setup(List.of(LegacyModule.class, MigrationModule.class, BlockModule.class, EntityModule.class, InstancesPlugin.class));
      BlockType portal = new BlockType() {
         {
            this.id = "Portal";
         }
      };
      BlockType.getAssetStore().loadAssets(PluginManifest.CORE_GROUP, List.of(portal));
      // The portal must be loaded before its index exists; that index is the block id written
      // below.
      int portalId = BlockType.getAssetMap().getIndex("Portal");
      WorldConfig config = new WorldConfig();
      config.setChunkStorageProvider(new EmptyChunkStorageProvider());
      this.world = new World("test", this.dir.resolve("world"), config);
      this.world.start().get(10L, TimeUnit.SECONDS);
      ChunkStore chunks = this.world.getChunkStore();
      chunks.setGenerator(TestWorldGen.stoneAt(5, 10, 6));
      Ref<ChunkStore> sectionRef = chunks.getChunkSectionReferenceAtBlockAsync(5, 10, 6, 4).get(10L, TimeUnit.SECONDS);
      // Blocks are set on the world's thread; the section returned here is the one the asserts
      // below read.
      BlockSection blocks = this.onWorld(() -> {
         for (int x = 5; x <= 7; x++) {
            // Rotation index 1: a quarter turn of yaw.
            BlockOperations.setBlock(chunks, sectionRef, x, 11, 6, portalId, portal, 1, 0, 256);
         }
         return chunks.getStore().getComponent(sectionRef, BlockSection.getComponentType());
      });

      // The hitbox centre of (5, 11, 6) is (5.5, 11.5, 6.5). The offset (0, 0, -1), turned by a
      // quarter yaw, becomes (-1, 0, 0), giving (4.5, 11.5, 6.5). The zero rotation takes on the
      // block's yaw of pi/2, with pitch 0.
      Transform point = this.onWorld(() -> TeleportBlockUtil.makeBlockReturnPoint(this.world, 5, 11, 6, new Vector3d(0.0, 0.0, -1.0), new Rotation3f()));
      assertEquals(0.0, point.getPosition().distance(4.5, 11.5, 6.5), 1.0E-9);
      assertEquals((float)(Math.PI / 2), point.getRotation().yaw(), 1.0E-6F);
      assertEquals(0.0F, point.getRotation().pitch());
      // With no portal at (500, 10, 500), the call throws IllegalArgumentException.
      assertThrows(IllegalArgumentException.class, () -> TeleportBlockUtil.makeBlockReturnPoint(this.world, 500, 10, 500, null, null));

      this.onWorld(() -> {
         // Delay 0 clears (5, 11, 6) at once, while (6, 11, 6) and (7, 11, 6) get 0.2-second
         // delays. Cell (7, 11, 6) is then cleared and refilled with a different id, portalId + 1,
         // before its removal runs.
         TeleportBlockUtil.removeTriggerBlock(this.world, 5, 11, 6, 0.0);
         TeleportBlockUtil.removeTriggerBlock(this.world, 6, 11, 6, 0.2);
         TeleportBlockUtil.removeTriggerBlock(this.world, 7, 11, 6, 0.2);
         BlockOperations.setBlock(chunks, sectionRef, 7, 11, 6, 0, BlockType.EMPTY, 0, 0, 256);
         BlockOperations.setBlock(chunks, sectionRef, 7, 11, 6, portalId + 1, portal, 0, 0, 256);
         return null;
      });
      // Read right after the task, only the cell with delay 0 is empty so far.
      assertEquals(List.of(0, portalId, portalId + 1), List.of(blocks.get(5, 11, 6), blocks.get(6, 11, 6), blocks.get(7, 11, 6)));
      // 600 ms is well past the 0.2-second delay.
      Thread.sleep(600L);
      // The delayed removal cleared (6, 11, 6) but left (7, 11, 6), whose block changed after its
      // removal was scheduled.
      assertEquals(List.of(0, portalId + 1), this.onWorld(() -> List.of(blocks.get(6, 11, 6), blocks.get(7, 11, 6))));
   }

   /**
    * Runs the action with the world as executor and waits up to 10 seconds.
    */
   private <T> T onWorld(Supplier<T> action) throws Exception {
      return CompletableFuture.supplyAsync(action, this.world).get(10L, TimeUnit.SECONDS);
   }
}
