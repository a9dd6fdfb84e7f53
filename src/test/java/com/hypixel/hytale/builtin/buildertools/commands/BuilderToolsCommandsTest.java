/*
 * Exercises the builder tools commands in two setups. Two tests build a minimal server by hand.
 * start() sets up a plugin manager with the needed modules, loads Stone and Dirt, starts a world
 * with empty chunk storage and a stone floor, and spawns a world-editor player whose packets land
 * in a queue. run() issues commands, and next() takes the message id of the following
 * ServerMessage from that queue. The third test uses BuiltinTestServer instead and reads blocks
 * through a CachedAccessor. stop() tears down whatever start() created, after each test.
 */
package com.hypixel.hytale.builtin.buildertools.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.hypixel.hytale.builtin.BuiltinTestServer;
import com.hypixel.hytale.builtin.buildertools.BuilderToolsPlugin;
import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.packets.interface_.ServerMessage;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.modules.LegacyModule;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.PersistentPrefabPreview;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.migrations.MigrationModule;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;
import com.hypixel.hytale.server.core.universe.world.chunk.CachedAccessor;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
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
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A world editor standing on a floor runs {@code floodfill} and {@code prefabpreview}: the fill replaces the air
 * connected to their feet within the radius, and previews are spawned, changed and removed.
 */
class BuilderToolsCommandsTest {
   @TempDir
   Path dir;
   /**
    * Set only by start(); it stays null in the BuiltinTestServer test, and stop() checks for that.
    */
   private World world;
   /**
    * JUnit creates a new test instance per test, so each test gets its own manager, which stop()
    * always shuts down.
    */
   private final PluginManager plugins = new PluginManager();
   /**
    * Every packet sent to the hand-built player, in order; next() consumes from it, and the prefab
    * test clears it.
    */
   private final BlockingQueue<Packet> sent = new LinkedBlockingQueue<>();
   private HytaleServer server;
   private PlayerRef player;

   @AfterEach
   void stop() {
      if (this.world != null) {
         this.world.stop().join();
      }
      this.plugins.shutdown();
   }

   @Test
   void floodFillFillsTheConnectedAirWithinTheRadius() throws Exception {
      this.start();
      // 900 is clamped to 500, whose 32 x 32 columns are over the budget of 256.
      this.run("floodfill 900 Dirt");
      assertEquals("server.builderTools.edit.overLoadLimit.radius", this.next());
      // A block id that is not a loaded block type is refused.
      this.run("floodfill 2 Nope");
      assertEquals("server.builderTools.invalidBlockType", this.next());
      // Radius 2 around the player's block (5, 10, 6) gives 5 x 5 columns, x 3..7 and z 4..8.
      this.run("floodfill 2 Dirt");
      assertEquals("server.commands.floodfill.success", this.next());
      int dirt = BlockType.getAssetMap().getIndex("Dirt");
      // The BlockSection is read with in-section coordinates from the section that holds (5, 10,
      // 6).
      Ref<ChunkStore> sectionRef = this.world.getChunkStore().getChunkSectionReferenceAtBlockAsync(5, 10, 6).get(10L, TimeUnit.SECONDS);
      BlockSection blocks = this.onWorld(() -> this.world.getChunkStore().getStore().getComponent(sectionRef, BlockSection.getComponentType()));
      long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10L);
      // The fill lands after the command returns, so this polls for up to ten seconds until the
      // far corner cell (7, 12, 8) is Dirt.
      while (blocks.get(7, 12, 8) != dirt && System.nanoTime() < deadline) {
         Thread.sleep(10L);
      }

      int filled = 0;
      // Scans a 12 x 16 x 12 region, wide enough to cover the whole radius and the cells just past
      // it.
      for (int x = 0; x < 12; x++) {
         for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 12; z++) {
               filled += blocks.get(x, y, z) == dirt ? 1 : 0;
            }
         }
      }

      // 5 x 5 columns from the floor (y 9) up to y 12; the floor and the air past the radius stay.
      assertEquals(75, filled);
      // (5, 9, 6) is the floor under the player, (8, 10, 6) is one column past the radius, and (5,
      // 13, 6) is one layer above the filled ones. The count of 75 is 5 x 5 columns times the
      // three layers y 10, 11 and 12.
      assertEquals(List.of(BlockType.getAssetMap().getIndex("Stone"), 0, 0), List.of(blocks.get(5, 9, 6), blocks.get(8, 10, 6), blocks.get(5, 13, 6)));
   }

   @Test
   void floodFillFillsTheAirAboveTheTerrain() throws Exception {
      try (BuiltinTestServer server = new BuiltinTestServer(this.dir, BuilderToolsPlugin.class)) {
         this.loadBlocks();
         server.world.getChunkStore().setGenerator(TestWorldGen.floor(9, "Stone"));
         // The floodfill command is run under the WorldEditor group's permissions.
         PermissionsModule.get().addUserToGroup(server.player.getUuid(), "hytale:WorldEditor");
         // The player stands at y 128, in sections that the generated columns hold only as air.
         HytaleServer.get().getCommandManager().handleCommand(server.player, "floodfill 1 Dirt");
         // Reads blocks by world coordinates, across any section the fill had to create.
         CachedAccessor blocks = new CachedAccessor(server.world.getChunkStore());
         // Three probes: one block diagonally below, one block diagonally above, and one three
         // blocks up. With radius 1 the first two are inside the fill and the last must stay air.
         Supplier<List<Integer>> read = () -> List.of(blocks.getBlock(-1, 127, -1), blocks.getBlock(1, 129, 1), blocks.getBlock(0, 131, 0));
         int dirt = BlockType.getAssetMap().getIndex("Dirt");
         // Waits on the middle probe, then rereads all three on the world thread for the
         // assertion.
         BuiltinTestServer.await(() -> read.get().get(1) == dirt);
         assertEquals(List.of(dirt, dirt, 0), server.onWorld(read));
         // The created section ticks, as its column in the player's view does.
         ChunkStore chunks = server.world.getChunkStore();
         assertFalse(server.onWorld(() -> chunks.getStore().getArchetype(chunks.getChunkSectionReferenceAtBlock(1, 129, 1)).contains(ChunkStore.REGISTRY.getNonTickingComponentType())));
      }
   }

   @Test
   void prefabPreviewSpawnsChangesAndRemovesPreviews() throws Exception {
      this.start();
      // Not a prefab key: refused with the usage.
      this.run("prefabpreview spawn ../Secret");
      // No preview entity is spawned for a rejected key.
      assertEquals(0, this.previews());
      // Drops the usage output, so next() starts from the reply to the following command.
      this.sent.clear();
      // While no preview exists, changing layers reports none.
      this.run("prefabpreview layers 2");
      assertEquals("server.commands.prefabpreview.none", this.next());
      this.run("prefabpreview spawn Trees/Oak --layers 5");
      assertEquals("server.commands.prefabpreview.spawned", this.next());
      // A second preview, so remove has more than one to act on; its reply is discarded.
      this.run("prefabpreview spawn Trees/Birch");
      this.next();
      this.run("prefabpreview layers 2");
      assertEquals("server.commands.prefabpreview.layersSet", this.next());
      // remove without a radius takes away one preview and leaves the other.
      this.run("prefabpreview remove");
      assertEquals("server.commands.prefabpreview.removed", this.next());
      assertEquals(1, this.previews());
      // The radius form takes away the remaining preview.
      this.run("prefabpreview remove --radius 3");
      assertEquals("server.commands.prefabpreview.removedRadius", this.next());
      assertEquals(0, this.previews());
   }

   private void start() throws Exception {
      // A HytaleServer instance is created so that run() can reach its command manager; its config
      // file lives in the temp directory.
      this.server = new HytaleServer(this.dir.resolve("config.json"));
      this.plugins.setup(List.of(LegacyModule.class, MigrationModule.class, BlockModule.class, EntityModule.class, PermissionsModule.class, BuilderToolsPlugin.class));
      this.loadBlocks();
      WorldConfig config = new WorldConfig();
      // Empty chunk storage, so chunks come from the generator set below.
      config.setChunkStorageProvider(new EmptyChunkStorageProvider());
      this.world = new World("test", this.dir.resolve("world"), config);
      // The world is started before its chunk store gets a generator and before onWorld submits
      // tasks to it.
      this.world.start().get(10L, TimeUnit.SECONDS);
      this.world.getChunkStore().setGenerator(TestWorldGen.floor(9, "Stone"));
      // The packet handler adds every outgoing packet to the sent queue.
      this.player = new PlayerRef(UUID.randomUUID(), "builder", new PacketHandler(this.sent::add));
      PermissionsModule.get().addUserToGroup(this.player.getUuid(), "hytale:WorldEditor");
      this.onWorld(() -> {
         Holder<EntityStore> holder = EntityStore.REGISTRY.newHolder();
         holder.addComponent(PlayerRef.getComponentType(), this.player);
         holder.addComponent(Player.getComponentType(), new Player());
         // The player stands at (5.5, 10, 6.5), on the floor, and the flood fill starts from that
         // cell.
         holder.addComponent(TransformComponent.getComponentType(), new TransformComponent(new Vector3d(5.5, 10.0, 6.5), new Rotation3f()));
         // The entity reference is stored on the PlayerRef before the world is told about the
         // player.
         this.player.setReference(this.world.getEntityStore().getStore().addEntity(holder, AddReason.SPAWN));
         this.world.addPlayer(this.player);
         return null;
      });
   }

   private void loadBlocks() {
      // Anonymous subclasses that set only an id; Stone is also the block the floor generator
      // uses.
      BlockType.getAssetStore().loadAssets(PluginManifest.CORE_GROUP, List.of(new BlockType() {
         {
            this.id = "Stone";
         }
      }, new BlockType() {
         {
            this.id = "Dirt";
         }
      }));
   }

   private void run(String command) {
      this.server.getCommandManager().handleCommand(this.player, command);
   }

   /**
    * Counts preview entities by summing the sizes of every archetype chunk that holds
    * PersistentPrefabPreview; the one-element array lets the lambda add to the total.
    */
   private int previews() throws Exception {
      Store<EntityStore> store = this.world.getEntityStore().getStore();
      return this.onWorld(() -> {
         int[] count = {0};
         store.forEachChunk(PersistentPrefabPreview.getComponentType(), (chunk, buffer) -> count[0] += chunk.size());
         return count[0];
      });
   }

   private <T> T onWorld(Supplier<T> action) throws Exception {
      // Runs the supplier with the world as executor, so the stores are touched on its thread; the
      // call fails after ten seconds.
      return CompletableFuture.supplyAsync(action, this.world).get(10L, TimeUnit.SECONDS);
   }

   /**
    * Consumes packets up to and including the next ServerMessage. It polls in 100 ms slices and
    * skips other packets, then fails the test if no message arrives within ten seconds.
    */
   private String next() throws InterruptedException {
      long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10L);
      while (System.nanoTime() < deadline) {
         if (this.sent.poll(100L, TimeUnit.MILLISECONDS) instanceof ServerMessage message) {
            return message.message.messageId;
         }
      }

      throw new AssertionError("no message was sent");
   }
}
