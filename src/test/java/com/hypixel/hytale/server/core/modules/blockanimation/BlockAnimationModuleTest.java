/*
 * Exercises the block animation module with a fake player whose packet handler appends every
 * outgoing packet to a queue. The first test sets, phases, reads and clears a speed override at
 * (5, 10, 6) on the world's thread, and checks each SetBlockAnimationSpeeds that follows. The
 * second uses BuiltinTestServer to move the player away while the column is generated and
 * animated, then back. It checks the order in which the column's packets arrive.
 */
package com.hypixel.hytale.server.core.modules.blockanimation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.builtin.BuiltinTestServer;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.packets.world.BlockAnimationSpeedEntry;
import com.hypixel.hytale.protocol.packets.world.SetBlockAnimationSpeeds;
import com.hypixel.hytale.protocol.packets.world.SetChunkHeightmap;
import com.hypixel.hytale.protocol.packets.world.SetSectionBlocks;
import com.hypixel.hytale.server.core.HytaleServer;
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
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.universe.world.storage.provider.EmptyChunkStorageProvider;
import com.hypixel.hytale.server.core.universe.world.worldgen.TestWorldGen;

import java.nio.file.Path;
import java.util.List;
import java.util.OptionalDouble;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A speed set through the module on a running world reaches a player who has the chunk as SetBlockAnimationSpeeds; a
 * queued phase goes out once with it. A section entering a player's view goes out with its column and its override.
 */
class BlockAnimationModuleTest {
   @TempDir
   Path dir;
   private World world;
   private final PluginManager plugins = new PluginManager();

   @AfterEach
   void stop() {
      if (this.world != null) {
         this.world.stop().join();
      }
      this.plugins.shutdown();
   }

   @Test
   void speedSetThroughTheModuleReplicatesToPlayers() throws Exception {
      new HytaleServer(this.dir.resolve("config.json"));
      this.plugins.setup(List.of(LegacyModule.class, MigrationModule.class, BlockModule.class, EntityModule.class, BlockAnimationModule.class));
      WorldConfig config = new WorldConfig();
      config.setChunkStorageProvider(new EmptyChunkStorageProvider());
      this.world = new World("test", this.dir.resolve("world"), config);
      this.world.start().get(10L, TimeUnit.SECONDS);
      ChunkStore chunks = this.world.getChunkStore();
      chunks.setGenerator(TestWorldGen.stoneAt(5, 10, 6));
      // Waits for the section holding (5, 10, 6) to be generated before the player is added.
      chunks.getChunkSectionReferenceAtBlockAsync(5, 10, 6).get(10L, TimeUnit.SECONDS);
      BlockingQueue<Packet> sent = new LinkedBlockingQueue<>();
      // Every packet the server sends this player lands in sent, which next() drains.
      PlayerRef player = new PlayerRef(UUID.randomUUID(), "tester", new PacketHandler(sent::add));
      // The entity carries the player ref, a position on the stone block and the player's chunk
      // tracker before it is spawned and added to the world.
      this.onWorld(() -> {
         Holder<EntityStore> holder = EntityStore.REGISTRY.newHolder();
         holder.addComponent(PlayerRef.getComponentType(), player);
         holder.addComponent(TransformComponent.getComponentType(), new TransformComponent(new Vector3d(5.0, 10.0, 6.0), new Rotation3f()));
         holder.addComponent(EntityModule.get().getChunkTrackerComponentType(), player.getChunkTracker());
         player.setReference(this.world.getEntityStore().getStore().addEntity(holder, AddReason.SPAWN));
         this.world.addPlayer(player);
         return null;
      });
      BlockAnimationModule module = BlockAnimationModule.get();

      // 100 is out of range; a phase needs an existing override.
      assertEquals(List.of(false, true, false), this.onWorld(() -> List.of(
         module.setBlockAnimationSpeed(chunks, 5, 10, 6, 100.0F),
         module.setBlockAnimationSpeed(chunks, 5, 10, 6, 2.5F),
         module.setBlockAnimationPhase(chunks, 7, 10, 6, 0.5F)
      )));
      // The first SetBlockAnimationSpeeds carries the single accepted override. Its section
      // coordinates are 0, 0, 0, the section that holds (5, 10, 6).
      SetBlockAnimationSpeeds first = next(sent);
      assertEquals(List.of(0, 0, 0), List.of(first.x, first.y, first.z));
      assertEquals(1, first.entries.length);
      BlockAnimationSpeedEntry entry = first.entries[0];
      // Entries address blocks by their index within the section, as ChunkUtil.indexBlock computes
      // it.
      assertEquals(ChunkUtil.indexBlock(5, 10, 6), entry.index);
      assertEquals(2.5F, entry.speed);
      // NaN marks an entry with no phase queued.
      assertTrue(Float.isNaN(entry.phase));

      // Now an override exists at (5, 10, 6), so the phase is accepted and goes out in a new
      // packet with a higher revision.
      assertTrue(this.onWorld(() -> module.setBlockAnimationPhase(chunks, 5, 10, 6, 0.25F)));
      SetBlockAnimationSpeeds withPhase = next(sent);
      assertEquals(0.25F, withPhase.entries[0].phase);
      assertTrue(withPhase.revision > first.revision);
      // The float 2.5 widens exactly to the double 2.5, so OptionalDouble.of(2.5) matches.
      assertEquals(OptionalDouble.of(2.5), this.onWorld(() -> module.getBlockAnimationSpeedOverride(chunks, 5, 10, 6)));
      // Clearing the override returns true here, and the lookup is empty afterwards.
      assertTrue(this.onWorld(() -> module.clearBlockAnimationSpeed(chunks, 5, 10, 6)));
      assertEquals(OptionalDouble.empty(), this.onWorld(() -> module.getBlockAnimationSpeedOverride(chunks, 5, 10, 6)));
   }

   @Test
   void aSectionEnteringTheViewSendsItsColumnBlocksAndOverride() throws Exception {
      try (BuiltinTestServer server = new BuiltinTestServer(this.dir, BlockAnimationModule.class)) {
         Ref<EntityStore> ref = server.player.getReference();
         // The player's position is fetched once. position.set then moves the player between a far
         // point and the column.
         Vector3d position = server.onWorld(() -> ref.getStore().getComponent(ref, TransformComponent.getComponentType()).getPosition());
         // Away from the column while it is generated and animated, then back.
         server.onWorld(() -> position.set(10000.0, 10.0, 0.0));
         ChunkStore chunks = server.world.getChunkStore();
         chunks.setGenerator(TestWorldGen.stoneAt(5, 10, 6));
         chunks.getChunkSectionReferenceAtBlockAsync(5, 10, 6).get(10L, TimeUnit.SECONDS);
         assertTrue(server.onWorld(() -> BlockAnimationModule.get().setBlockAnimationSpeed(chunks, 5, 10, 6, 2.5F)));
         server.onWorld(() -> position.set(5.0, 10.0, 6.0));
         // Waits until an animation packet has been sent. It then keeps, in send order, only the
         // packets for column 0, 0, for section 0, 0, 0, and for animation speeds.
         BuiltinTestServer.await(() -> server.sent.stream().anyMatch(SetBlockAnimationSpeeds.class::isInstance));
         List<Packet> column = server.sent.stream()
            .filter(packet -> packet instanceof SetChunkHeightmap heights && heights.columnX == 0 && heights.columnZ == 0
               || packet instanceof SetSectionBlocks blocks && blocks.x == 0 && blocks.y == 0 && blocks.z == 0
               || packet instanceof SetBlockAnimationSpeeds)
            .toList();
         // The order is fixed: heightmap first, then the section's blocks, then the override. The
         // heightmap entry for column (5, 6) is 10, the height of the generated stone.
         assertEquals(10, ((SetChunkHeightmap)column.get(0)).heights[ChunkUtil.indexColumn(5, 6)]);
         // The generated block at (5, 10, 6) is sent as id 1 in the section's block array.
         assertEquals(1, ((SetSectionBlocks)column.get(1)).blocks[ChunkUtil.indexBlock(5, 10, 6)]);
         assertEquals(2.5F, ((SetBlockAnimationSpeeds)column.get(2)).entries[0].speed);
      }
   }

   /**
    * Runs the supplier on the world as its Executor and waits at most ten seconds for the result.
    */
   private <T> T onWorld(Supplier<T> action) throws Exception {
      return CompletableFuture.supplyAsync(action, this.world).get(10L, TimeUnit.SECONDS);
   }

   /**
    * Polls in 100 ms steps for up to ten seconds. Any other packet it takes off the queue is
    * dropped, so a later call never sees it.
    */
   private static SetBlockAnimationSpeeds next(BlockingQueue<Packet> sent) throws InterruptedException {
      long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10L);
      while (System.nanoTime() < deadline) {
         if (sent.poll(100L, TimeUnit.MILLISECONDS) instanceof SetBlockAnimationSpeeds packet) {
            return packet;
         }
      }

      throw new AssertionError("no SetBlockAnimationSpeeds was sent");
   }
}
