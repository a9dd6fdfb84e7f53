/*
 * Sets up the block module and WorldGenPlugin, then loads the repository's assets folder. The
 * first test turns on world-gen validation, builds a ChunkGenerator from the Default config, and
 * walks every column of one chunk, checking stone, three dirt blocks, grass and an optional
 * flower. It also checks the range of surface heights and the number of flowers. The second test
 * starts a world whose config already names the provider and checks that the asset events of the
 * start-up load installed no rebuild. Options are global, so stop() resets them.
 */
package com.hypixel.hytale.builtin.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.builtin.BuiltinTestServer;
import com.hypixel.hytale.builtin.worldgen.chunk.ChunkGenerator;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Options;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.asset.LoadAssetEvent;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.world.worldgen.GeneratedBlockChunk;
import com.hypixel.hytale.server.core.universe.world.worldgen.GeneratedChunk;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The repository's world-gen assets load through the plugin's stores, pass corpus validation, and
 * the provider builds a generator whose columns follow the biome's layer and cover.
 */
class HytaleAssetsWorldGenProviderTest {
   @TempDir
   Path dir;
   private final PluginManager plugins = new PluginManager();

   @AfterEach
   void stop() {
      this.plugins.shutdown();
      // Parsing with no arguments resets the global options, so the validation flag does not carry
      // into other tests.
      Options.parse();
   }

   @Test
   void generatesColumnsOfTheLayerFromTheAssetPack() throws Exception {
      new HytaleServer(this.dir.resolve("config.json"));
      this.plugins.setup(List.of(BlockModule.class, WorldGenPlugin.class));
      // The flag is set before the asset pack loads, so validation runs during that load; on
      // failure the check below prints the joined reasons.
      Options.parse("--validate-world-gen");
      LoadAssetEvent event = AssetModule.get().loadAssetPack(Path.of("assets"));
      assertFalse(event.isShouldShutdown(), () -> String.join("; ", event.getFailureReasons()));

      ChunkGenerator generator = (ChunkGenerator)new HytaleAssetsWorldGenProvider("Default").getGenerator();
      // Seed 1234 and chunk 0, 0 make the chunk the same on every run, which the height and flower
      // ranges rely on.
      GeneratedBlockChunk blocks = generator.generateChunk(1234, 0, 0).getBlockChunk();
      int stone = BlockType.getAssetMap().getIndex("Stone");
      int dirt = BlockType.getAssetMap().getIndex("Dirt");
      int grass = BlockType.getAssetMap().getIndex("Grass");
      int flower = BlockType.getAssetMap().getIndex("Flower");
      int lowest = Integer.MAX_VALUE;
      int highest = Integer.MIN_VALUE;
      int flowers = 0;

      for (int x = 0; x < 32; x++) {
         for (int z = 0; z < 32; z++) {
            int top = blocks.getHeight(x, z);
            // When the top block is a flower, the grass surface is one block lower; top minus
            // surface then adds 1 to the flower count, and 0 otherwise.
            int surface = block(blocks, x, top, z) == flower ? top - 1 : top;
            flowers += top - surface;
            assertEquals(grass, block(blocks, x, surface, z));
            // Exactly three dirt blocks lie under the grass, and stone fills the rest down to y 0.
            for (int y = surface - 3; y < surface; y++) {
               assertEquals(dirt, block(blocks, x, y, z));
            }
            for (int y = 0; y < surface - 3; y++) {
               assertEquals(stone, block(blocks, x, y, z));
            }
            lowest = Math.min(lowest, surface);
            highest = Math.max(highest, surface);
         }
      }

      // The threshold falls from 1 at y 60 to 0 at y 90, so the heightmap noise keeps the surface between.
      assertTrue(lowest >= 60 && highest < 90 && highest > lowest, lowest + ".." + highest);
      // The cover puts flowers on about one grass column in twenty.
      assertTrue(flowers > 10 && flowers < 120, "flowers: " + flowers);
   }

   @Test
   void theStartUpLoadDoesNotRebuildTheGeneratorBuiltFromIt() throws Exception {
      // A world started before: its config names the provider already.
      Path config = Files.createDirectories(this.dir.resolve("universe/worlds/default")).resolve("config.json");
      Files.writeString(config, "{\"WorldGen\": {\"Type\": \"HytaleAssets\", \"Config\": \"Default\"}}");
      // BuiltinTestServer is also given the assets folder, so the start-up load includes the
      // world-gen assets that fire the reload events.
      try (BuiltinTestServer server = new BuiltinTestServer(this.dir, Path.of("assets"), WorldGenPlugin.class)) {
         // Past the reload delay (200 ms) of the asset events that the start-up load fired: no rebuild was installed.
         Thread.sleep(600L);
         // A null published build means the provider is still using the generator from start-up
         // rather than a rebuild.
         assertNull(((HytaleAssetsWorldGenProvider)server.world.getWorldConfig().getWorldGenProvider()).getPublishedBuild());
         assertTrue(server.world.getChunkStore().getGenerator() instanceof ChunkGenerator);
      }
   }

   private static int block(GeneratedBlockChunk blocks, int x, int y, int z) {
      return blocks.getSection(y).getBlock(x, y, z);
   }
}
