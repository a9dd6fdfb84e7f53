/*
 * Starts a real world whose chunks come from an empty storage provider and a generator that puts
 * stone at (5, 10, 6), then spawns a player entity above that block and drives the marker command
 * through the server's command manager. Replies come back as packets on a queue that the player's
 * PacketHandler fills, and next() waits on that queue for the first ServerMessage. Any change to
 * the entity store runs through onWorld, which hands the work to the world as an executor and
 * waits for it. The test checks the new marker's data, then the refusal after turning to face up,
 * then which markers stay when blocks are written.
 */
package com.hypixel.hytale.server.core.command.commands.utility.worldmap.marker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.Axis;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.packets.interface_.ServerMessage;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.modules.LegacyModule;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.migrations.MigrationModule;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockOperations;
import com.hypixel.hytale.server.core.universe.world.meta.state.BlockMapMarkersResource;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.universe.world.storage.provider.EmptyChunkStorageProvider;
import com.hypixel.hytale.server.core.universe.world.worldgen.TestWorldGen;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.joml.Vector3d;
import org.joml.Vector3i;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A joined player runs {@code worldmap markers create} in a running world: the marker goes on the block looked at and
 * stays in the world's block map markers until that block is replaced.
 */
class MapMarkersCreateCommandTest {
   @TempDir
   Path dir;
   /**
    * Null until the test starts a world; stop() checks for null so a failure before that point
    * does not throw again in teardown.
    */
   private World world;
   private final PluginManager plugins = new PluginManager();

   @AfterEach
   void stop() {
      if (this.world != null) {
         // Waits for the world to finish stopping before the plugins shut down, so the world never
         // runs on modules that are already gone.
         this.world.stop().join();
      }
      this.plugins.shutdown();
   }

   @Test
   void createMarksTheTargetBlockUntilItIsReplaced() throws Exception {
      // Built for its command manager; its config file lives in the temporary directory.
      HytaleServer server = new HytaleServer(this.dir.resolve("config.json"));
      this.plugins.setup(List.of(LegacyModule.class, MigrationModule.class, BlockModule.class, EntityModule.class));
      WorldConfig config = new WorldConfig();
      config.setChunkStorageProvider(new EmptyChunkStorageProvider());
      this.world = new World("test", this.dir.resolve("world"), config);
      // start() returns a future; the ten-second limit makes a stuck start fail the test instead
      // of hanging it.
      this.world.start().get(10L, TimeUnit.SECONDS);
      ChunkStore chunks = this.world.getChunkStore();
      chunks.setGenerator(TestWorldGen.stoneAt(5, 10, 6));
      // The reference to the section that holds the stone; the final step passes it to setBlock
      // for both writes.
      Ref<ChunkStore> sectionRef = chunks.getChunkSectionReferenceAtBlockAsync(5, 10, 6, 4).get(10L, TimeUnit.SECONDS);
      // A blocking queue lets the test thread wait for packets sent from the world thread.
      BlockingQueue<Packet> sent = new LinkedBlockingQueue<>();
      PlayerRef player = new PlayerRef(UUID.randomUUID(), "tester", new PacketHandler(sent::add));
      // Above the stone, looking straight down.
      Ref<EntityStore> ref = this.onWorld(() -> {
         Holder<EntityStore> holder = EntityStore.REGISTRY.newHolder();
         holder.addComponent(PlayerRef.getComponentType(), player);
         holder.addComponent(
            TransformComponent.getComponentType(), new TransformComponent(new Vector3d(5.5, 13.5, 6.5), new Rotation3f((float)(-Math.PI / 2), 0.0F, 0.0F))
         );
         // Adding the entity has to happen on the world thread. The new ref is stored on the
         // PlayerRef before addPlayer, and it is returned so later steps can reach the transform.
         player.setReference(this.world.getEntityStore().getStore().addEntity(holder, AddReason.SPAWN));
         this.world.addPlayer(player);
         return player.getReference();
      });

      // The option value runs to the end of the line, so the name comes out as "Old Mill" with its
      // space kept.
      server.getCommandManager().handleCommand(player, "worldmap markers create --name Old Mill");
      ServerMessage reply = next(sent);
      assertEquals("server.commands.worldmap.markers.create.success", reply.message.messageId);
      BlockMapMarkersResource markers = BlockMapMarkersResource.get(this.world);
      BlockMapMarkersResource.BlockMapMarkerData marker = markers.getMarker(5, 10, 6);
      assertNotNull(marker);
      // With no icon given, the marker gets "User1.png". The reply's "marker" parameter must equal
      // the stored marker's id.
      assertEquals(List.of("Old Mill", "User1.png", marker.getMarkerId()), List.of(marker.getName(), marker.getIcon(), reply.message.stringParams.get("marker")));
      assertTrue(marker.isDiscoverable());

      // Looking up, nothing is within reach.
      this.onWorld(() -> {
         // Turns the rotation by 180 on the X axis, so the view that pointed straight down now
         // points straight up.
         this.world.getEntityStore().getStore().getComponent(ref, TransformComponent.getComponentType()).getRotation().addRotationOnAxis(Axis.X, 180.0F);
         return null;
      });
      server.getCommandManager().handleCommand(player, "worldmap markers create");
      assertEquals("server.commands.worldmap.markers.create.noTarget", next(sent).message.messageId);
      // Still one marker, so the refused command added nothing.
      assertEquals(1, markers.size());

      // A marker on a block stays while the block stays, and goes when the block is replaced.
      markers.addMarker(new Vector3i(5, 11, 6), "Air", "User1.png");
      this.onWorld(() -> {
         // The first write puts empty where empty already is, and its marker stays; the second
         // replaces the stone, and the marker on it goes.
         BlockOperations.setBlock(chunks, sectionRef, 5, 11, 6, 0, BlockType.EMPTY, 0, 0, 256);
         BlockOperations.setBlock(chunks, sectionRef, 5, 10, 6, 0, BlockType.EMPTY, 0, 0, 256);
         return null;
      });
      assertNotNull(markers.getMarker(5, 11, 6));
      assertNull(markers.getMarker(5, 10, 6));
   }

   /**
    * The world serves as the executor, so the action runs on its thread. An exception thrown
    * inside comes out of get() as an ExecutionException, and a stall ends after ten seconds.
    */
   private <T> T onWorld(Supplier<T> action) throws Exception {
      return CompletableFuture.supplyAsync(action, this.world).get(10L, TimeUnit.SECONDS);
   }

   /**
    * Polls in 100 ms steps until a ten-second deadline and drops any packet that is not a
    * ServerMessage, so other traffic sent to the player after joining does not break the check.
    * With no message, it throws AssertionError.
    */
   private static ServerMessage next(BlockingQueue<Packet> sent) throws InterruptedException {
      long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10L);
      while (System.nanoTime() < deadline) {
         if (sent.poll(100L, TimeUnit.MILLISECONDS) instanceof ServerMessage message) {
            return message;
         }
      }

      throw new AssertionError("no message was sent");
   }
}
