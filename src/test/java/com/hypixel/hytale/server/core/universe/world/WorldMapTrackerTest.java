/*
 * Starts a builtin test server and loads the chunks around spawn with a generator that puts one
 * stone layer in each column, at height 10 plus the chunk's x. Only after that does it install a
 * ChunkWorldMap, so no further height changes arrive. The tests read the SetWorldMapImage packets
 * the server records. They check pixel colours, a new image after a block is removed or a column
 * is reloaded, and a generator that keeps failing for one chunk. Waits use
 * BuiltinTestServer.await. server.onWorld runs a small task on the world to push actions, or just
 * time, through its thread.
 */
package com.hypixel.hytale.server.core.universe.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.builtin.BuiltinTestServer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.protocol.packets.worldmap.MapImage;
import com.hypixel.hytale.protocol.packets.worldmap.SetWorldMapImage;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockOperations;
import com.hypixel.hytale.server.core.universe.world.map.WorldMap;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.worldgen.TestWorldGen;
import com.hypixel.hytale.server.core.universe.world.worldmap.WorldMapSettings;
import com.hypixel.hytale.server.core.universe.world.worldmap.provider.chunk.ChunkWorldMap;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A player's world map gets the images of the chunks around it, drawn from their blocks, gets one again after its
 * heights change or its column is replaced, and gives up on an image that keeps failing.
 */
class WorldMapTrackerTest {
   /**
    * Alpha bits of every pixel; expected colours are this ORed with a grey where all three
    * channels equal the column's top height.
    */
   private static final int OPAQUE = 0xFF000000;
   @TempDir
   Path dir;

   @Test
   void imagesAroundThePlayerArriveAndAChangedChunkIsSentAgain() throws Exception {
      // try-with-resources closes the server even when an assertion fails.
      try (BuiltinTestServer server = startWithTerrain(this.dir, new ChunkWorldMap(new WorldMapSettings(true, 1.0F)))) {
         // Each pixel is the grey of its column's top: 10 in chunk (0, 0), 11 in chunk (1, 0).
         BuiltinTestServer.await(() -> image(server, 0, 0) != null && image(server, 1, 0) != null);
         // Images are 32 pixels wide with z as the row, so index 6 * 32 + 5 is column (5, 6). Its
         // top at 10 is grey 0x0A in each channel.
         assertEquals(OPAQUE | 0x0A0A0A, image(server, 0, 0).data[6 * 32 + 5]);
         assertEquals(OPAQUE | 0x0B0B0B, image(server, 1, 0).data[6 * 32 + 5]);

         // Taking away the top block of column (5, 6) leaves it empty, drawn black.
         server.onWorld(() -> {
            ChunkStore chunks = server.world.getChunkStore();
            Ref<ChunkStore> section = chunks.getChunkSectionReferenceAtBlock(5, 10, 6);
            // Removes the only block of column (5, 6), at y 10, so the column has no top left.
            BlockOperations.setBlock(chunks, section, 5, 10, 6, 0, BlockType.EMPTY, 0, 0, 256);
            return null;
         });
         // Waits for a new image of chunk (0, 0). The neighbouring column (6, 6) keeps grey 10, so
         // only the changed pixel differs.
         BuiltinTestServer.await(() -> image(server, 0, 0).data[6 * 32 + 5] == OPAQUE);
         assertEquals(OPAQUE, image(server, 0, 0).data[6 * 32 + 5]);
         assertEquals(OPAQUE | 0x0A0A0A, image(server, 0, 0).data[6 * 32 + 6]);
      }
   }

   @Test
   void aReplacedColumnIsSentAgain() throws Exception {
      try (BuiltinTestServer server = startWithTerrain(this.dir, new ChunkWorldMap(new WorldMapSettings(true, 1.0F)))) {
         BuiltinTestServer.await(() -> image(server, 0, 0) != null);
         // Counts the images already sent for chunk (0, 0), to compare after the reload.
         long sent = images(server).stream().filter(packet -> packet.chunkX == 0 && packet.chunkZ == 0).count();
         // A forced reload replaces the column.
         server.world.getChunkStore().getChunkReferenceAsync(ChunkUtil.indexChunk(0, 0), 8).get(10L, TimeUnit.SECONDS);
         BuiltinTestServer.await(() -> images(server).stream().filter(packet -> packet.chunkX == 0 && packet.chunkZ == 0).count() > sent);
         // Exactly one more image, so the replaced column is sent once and not repeatedly.
         assertEquals(sent + 1, images(server).stream().filter(packet -> packet.chunkX == 0 && packet.chunkZ == 0).count());
      }
   }

   @Test
   void aFailingImageIsTriedThreeTimesThenGivenUp() throws Exception {
      AtomicInteger attempts = new AtomicInteger();
      // Fails every request that includes chunk (1, 0) and counts those attempts; other requests
      // go to the normal generator.
      ChunkWorldMap failing = new ChunkWorldMap(new WorldMapSettings(true, 1.0F)) {
         @Override
         public CompletableFuture<WorldMap> generate(World world, int imageWidth, int imageHeight, LongSet chunkIndices) {
            if (chunkIndices.contains(ChunkUtil.indexChunk(1, 0))) {
               attempts.incrementAndGet();
               return CompletableFuture.failedFuture(new IllegalStateException("no image"));
            }

            return super.generate(world, imageWidth, imageHeight, chunkIndices);
         }
      };
      try (BuiltinTestServer server = startWithTerrain(this.dir, failing)) {
         // Waiting for chunk (0, 0) as well shows that the failing chunk does not hold back the
         // images of other chunks.
         BuiltinTestServer.await(() -> attempts.get() >= 3 && image(server, 0, 0) != null);
         // A tried image is asked for again on the next ticks; these pass several.
         for (int tick = 0; tick < 10; tick++) {
            server.onWorld(() -> null);
         }

         // Exactly three attempts, and no image was ever sent for chunk (1, 0).
         assertEquals(3, attempts.get());
         assertTrue(images(server).stream().noneMatch(packet -> packet.chunkX == 1 && packet.chunkZ == 0));
      }
   }

   /**
    * The test server with terrain around the spawn loaded, then the map generator installed, so no more height changes
    * come in.
    */
   private static BuiltinTestServer startWithTerrain(Path dir, ChunkWorldMap map) throws Exception {
      BuiltinTestServer server = new BuiltinTestServer(dir);
      ChunkStore chunks = server.world.getChunkStore();
      // One layer of stone (id 1) in every column, at height 10 plus the chunk's x.
      chunks.setGenerator(new TestWorldGen((blocks, x, z) -> {
         for (int bx = 0; bx < 32; bx++) {
            for (int bz = 0; bz < 32; bz++) {
               blocks.setBlock(bx, 10 + x, bz, 1);
            }
         }
      }));
      // Loads the y 0 section of chunks x -1 to 2 and z -1 to 1, 12 in all, before the map
      // generator sees any of them.
      for (int x = -1; x <= 2; x++) {
         for (int z = -1; z <= 1; z++) {
            chunks.getChunkSectionReferenceAsync(x, 0, z).get(10L, TimeUnit.SECONDS);
         }
      }

      // The generator is swapped on the world's thread.
      server.onWorld(() -> {
         server.world.getWorldMapManager().setGenerator(map);
         return null;
      });
      return server;
   }

   private static List<SetWorldMapImage> images(BuiltinTestServer server) {
      // Packets are read in the order the server recorded them.
      return server.sent.stream().filter(SetWorldMapImage.class::isInstance).map(SetWorldMapImage.class::cast).toList();
   }

   /** The last image sent for the chunk. */
   private static MapImage image(BuiltinTestServer server, int chunkX, int chunkZ) {
      // reduce((a, b) -> b) keeps the last matching packet, so a resent image replaces the earlier
      // one. It returns null when the chunk has no image yet.
      return images(server).stream().filter(packet -> packet.chunkX == chunkX && packet.chunkZ == chunkZ).reduce((a, b) -> b).map(packet -> packet.image).orElse(null);
   }
}
