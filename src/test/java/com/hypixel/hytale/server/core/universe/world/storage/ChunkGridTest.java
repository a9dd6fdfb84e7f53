/*
 * Starts a bare world whose chunk storage provider is EmptyChunkStorageProvider, installs a
 * TestWorldGen, and checks how the chunk store serves columns and sections. One test requests a
 * column before any generator exists, then reads its section and unloads both. Another spawns a
 * player entity with a ChunkTracker and checks which sections load around it. The last removes a
 * column's HeightmapColumn and shows that the column's section reaches the player only after its
 * SetChunkHeightmap packet. Store changes are made on the world's thread through world.execute or
 * futures run on the world as an Executor, while the test thread polls or waits with 10-second
 * limits.
 */
package com.hypixel.hytale.server.core.universe.world.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.packets.world.SetChunkHeightmap;
import com.hypixel.hytale.protocol.packets.world.SetSectionBlocks;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.modules.LegacyModule;
import com.hypixel.hytale.server.core.modules.migrations.MigrationModule;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.player.ChunkTracker;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;
import com.hypixel.hytale.server.core.universe.world.chunk.ChunkFlag;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.heightmap.HeightmapColumn;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.provider.EmptyChunkStorageProvider;
import com.hypixel.hytale.server.core.universe.world.worldgen.TestWorldGen;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A running world's chunk grid generates a requested column, hands out its generated sections, and unloads them.
 */
class ChunkGridTest {
   @TempDir
   Path dir;
   private World world;
   private final PluginManager plugins = new PluginManager();

   /**
    * Waits for the world to stop before shutting the plugins down; the null check covers a setup
    * that failed early.
    */
   @AfterEach
   void stop() {
      if (this.world != null) {
         this.world.stop().join();
      }
      this.plugins.shutdown();
   }

   @Test
   void generatesRequestedColumnAndSectionThenUnloads() throws Exception {
      // Only the server's construction is needed here; the object itself is not used again.
      new HytaleServer(this.dir.resolve("config.json"));
      this.plugins.setup(List.of(LegacyModule.class, MigrationModule.class, BlockModule.class));
      WorldConfig config = new WorldConfig();
      config.setChunkStorageProvider(new EmptyChunkStorageProvider());
      this.world = new World("test", this.dir.resolve("world"), config);
      this.world.start().get(10L, TimeUnit.SECONDS);
      ChunkStore chunks = this.world.getChunkStore();
      // Generation waits for a generator; installed after the request, it is still served.
      long index = ChunkUtil.indexChunk(2, -3);
      // Requested before any generator is set, so the future can only finish once one is
      // installed.
      CompletableFuture<Ref<ChunkStore>> column = chunks.getChunkReferenceAsync(index);
      // Puts stone (id 1) at block (5, 10, 6), which the section check below reads back.
      chunks.setGenerator(TestWorldGen.stoneAt(5, 10, 6));
      Ref<ChunkStore> columnRef = column.get(10L, TimeUnit.SECONDS);

      assertNotNull(columnRef);
      assertTrue(columnRef.isValid());
      assertEquals(columnRef, chunks.getChunkReference(index));
      // Concurrent access lets the test thread read the component off the world's thread.
      WorldChunk worldChunk = chunks.getStore().getComponentConcurrent(columnRef, WorldChunk.getComponentType());
      assertEquals(2, worldChunk.getX());
      assertEquals(-3, worldChunk.getZ());
      assertTrue(worldChunk.is(ChunkFlag.NEWLY_GENERATED));
      // Exactly one column was generated, so reading the section afterwards takes it from that
      // column rather than generating again.
      assertEquals(1, chunks.getTotalGeneratedChunksCount());

      // The generated section is taken from its column.
      Ref<ChunkStore> sectionRef = chunks.getChunkSectionReferenceAsync(2, 0, -3).get(10L, TimeUnit.SECONDS);
      assertNotNull(sectionRef);
      assertEquals(1, chunks.getStore().getComponentConcurrent(sectionRef, BlockSection.getComponentType()).get(5, 10, 6));
      assertTrue(chunks.hasLoadedSections(index));

      // Removal must run on the world's thread; the section goes before its column.
      this.world.execute(() -> {
         chunks.removeSection(sectionRef, RemoveReason.UNLOAD);
         chunks.remove(columnRef, RemoveReason.UNLOAD);
      });
      // An empty task queued on the world after the removal. Waiting on it lets the removal finish
      // first, given the world runs its tasks in order.
      CompletableFuture.runAsync(() -> {}, this.world).get(10L, TimeUnit.SECONDS);
      assertNull(chunks.getChunkReference(index));
      assertNull(chunks.getChunkSectionReference(2, 0, -3));
      assertEquals(0, chunks.getLoadedChunksCount());
      // Both refs are invalid after unloading, not just gone from the lookups.
      assertTrue(!sectionRef.isValid() && !columnRef.isValid());
   }

   @Test
   void aPlayersViewLoadsTheSectionsAroundIt() throws Exception {
      // Also sets up the entity module, which the player's transform and chunk tracker components
      // need.
      ChunkStore chunks = this.startWithEntities();
      chunks.setGenerator(TestWorldGen.stoneAt(5, 10, 6));
      PlayerRef player = new PlayerRef(UUID.randomUUID(), "viewer", new PacketHandler(packet -> {}));
      ChunkTracker tracker = player.getChunkTracker();
      this.world.execute(() -> {
         Holder<EntityStore> holder = EntityStore.REGISTRY.newHolder();
         // Position (40, 10, -20) falls in section (1, 0, -1) when sections are 32 blocks wide: 40
         // / 32 rounds down to 1, and -20 / 32 rounds down to -1.
         holder.addComponent(EntityModule.get().getTransformComponentType(), new TransformComponent(new Vector3d(40.0, 10.0, -20.0), new Rotation3f()));
         holder.addComponent(EntityModule.get().getChunkTrackerComponentType(), tracker);
         this.world.getEntityStore().getStore().addEntity(holder, AddReason.SPAWN);
         this.world.addPlayer(player);
      });

      // The sections around the player's section (1, 0, -1) are generated, nearest first (the generator fills only
      // sections at y 0; the others stay absent); those past the view radius are not.
      long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10L);
      // Polls until one neighbour, (1, 0, -2), exists or 10 seconds pass; the asserts below then
      // check all five.
      while (chunks.getChunkSectionReference(1, 0, -2) == null && System.nanoTime() < deadline) {
         Thread.sleep(10L);
      }
      for (int[] section : new int[][]{{1, 0, -1}, {0, 0, -1}, {2, 0, -1}, {1, 0, 0}, {1, 0, -2}}) {
         assertNotNull(chunks.getChunkSectionReferenceAsync(section[0], section[1], section[2], 3).get(10L, TimeUnit.SECONDS));
      }
      assertTrue(tracker.isLoaded(chunks, 1, 0, -1));
      // The column just past the view radius in x has no section loaded.
      assertNull(chunks.getChunkSectionReference(1 + ChunkTracker.DEFAULT_VIEW_RADIUS + 1, 0, -1));
   }

   @Test
   void aSectionReachesThePlayerOnlyAfterItsColumn() throws Exception {
      ChunkStore chunks = this.startWithEntities();
      chunks.setGenerator(TestWorldGen.stoneAt(5, 10, 6));
      // The column of the player's section has no heightmap yet, so its packet can't be written.
      Ref<ChunkStore> columnRef = chunks.getChunkReferenceAsync(ChunkUtil.indexChunk(1, -1)).get(10L, TimeUnit.SECONDS);
      chunks.getChunkSectionReferenceAsync(1, 0, -1).get(10L, TimeUnit.SECONDS);
      // Runs on the world's thread through the world as an Executor. The removed component is
      // returned so it can be put back later.
      HeightmapColumn heightmap = CompletableFuture.supplyAsync(() -> {
         HeightmapColumn taken = chunks.getStore().getComponent(columnRef, HeightmapColumn.getComponentType());
         chunks.getStore().removeComponent(columnRef, HeightmapColumn.getComponentType());
         return taken;
      }, this.world).get(10L, TimeUnit.SECONDS);
      List<Packet> sent = new CopyOnWriteArrayList<>();
      PlayerRef player = new PlayerRef(UUID.randomUUID(), "viewer", new PacketHandler(sent::add));
      this.world.execute(() -> {
         Holder<EntityStore> holder = EntityStore.REGISTRY.newHolder();
         holder.addComponent(EntityModule.get().getTransformComponentType(), new TransformComponent(new Vector3d(40.0, 10.0, -20.0), new Rotation3f()));
         holder.addComponent(EntityModule.get().getChunkTrackerComponentType(), player.getChunkTracker());
         // Giving the entity the PlayerRef component links it to the player, whose packets collect
         // in sent.
         holder.addComponent(PlayerRef.getComponentType(), player);
         this.world.getEntityStore().getStore().addEntity(holder, AddReason.SPAWN);
         this.world.addPlayer(player);
      });

      // A neighbour's section arrives; the section of the column without its packet does not.
      awaitSection(sent, 0, 0, -1);
      assertEquals(-1, indexOfSection(sent, 1, 0, -1));
      // Putting the heightmap back is what lets the held section be sent.
      this.world.execute(() -> chunks.getStore().addComponent(columnRef, HeightmapColumn.getComponentType(), heightmap));
      awaitSection(sent, 1, 0, -1);
      int column = sent.indexOf(sent.stream().filter(packet -> packet instanceof SetChunkHeightmap heights && heights.columnX == 1 && heights.columnZ == -1).findFirst().orElseThrow());
      // The column's heightmap packet comes before its section in the recorded order.
      assertTrue(column < indexOfSection(sent, 1, 0, -1));
   }

   /** Starts a world with the entity module and no chunk storage, and returns its chunk store. */
   private ChunkStore startWithEntities() throws Exception {
      new HytaleServer(this.dir.resolve("config.json"));
      this.plugins.setup(List.of(LegacyModule.class, MigrationModule.class, BlockModule.class, EntityModule.class));
      WorldConfig config = new WorldConfig();
      config.setChunkStorageProvider(new EmptyChunkStorageProvider());
      this.world = new World("test", this.dir.resolve("world"), config);
      this.world.start().get(10L, TimeUnit.SECONDS);
      return this.world.getChunkStore();
   }

   /**
    * Returns after 10 seconds even if nothing matched; the caller's next check decides whether
    * that fails the test.
    */
   private static void awaitSection(List<Packet> sent, int x, int y, int z) throws InterruptedException {
      long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10L);
      while (indexOfSection(sent, x, y, z) < 0 && System.nanoTime() < deadline) {
         Thread.sleep(10L);
      }
   }

   /**
    * A linear scan that returns the first matching SetSectionBlocks, or -1 when there is none.
    */
   private static int indexOfSection(List<Packet> sent, int x, int y, int z) {
      for (int i = 0; i < sent.size(); i++) {
         if (sent.get(i) instanceof SetSectionBlocks blocks && blocks.x == x && blocks.y == y && blocks.z == z) {
            return i;
         }
      }

      return -1;
   }
}
