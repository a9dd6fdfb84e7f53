/*
 * Sets up the modules and WorldGenPlugin, loads the repository's assets, and starts a world with
 * empty storage. Each find call wraps one Rule and a fixed delegate of three positions in a
 * BiomeLocationV1 config and waits for the filtered list. The counts show which zone and biome
 * rules keep positions. A second test decodes an array of rules in which one lacks its zone and
 * reads the recorded validation message.
 */
package com.hypixel.hytale.builtin.worldgen.integrations;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.hypixel.hytale.builtin.adventure.worldevents.condition.location.EventLocation;
import com.hypixel.hytale.builtin.adventure.worldevents.util.Vector3iList;
import com.hypixel.hytale.builtin.worldgen.WorldGenPlugin;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.modules.LegacyModule;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.migrations.MigrationModule;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;
import com.hypixel.hytale.server.core.universe.world.storage.provider.EmptyChunkStorageProvider;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bson.BsonArray;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * On a world generated from the repository's assets (one zone "Plains" with one biome "Plains"),
 * the filter keeps the delegate's positions whose biome a rule names and drops the rest.
 */
class BiomeLocationV1Test {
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
   void keepsOnlyPositionsInTheRuledBiomes() throws Exception {
      new HytaleServer(this.dir.resolve("config.json"));
      this.plugins.setup(List.of(LegacyModule.class, MigrationModule.class, BlockModule.class, EntityModule.class, WorldGenPlugin.class));
      // The assets are loaded before the world starts so that its generator can be built from
      // them.
      AssetModule.get().loadAssetPack(Path.of("assets"));
      WorldConfig config = new WorldConfig();
      config.setChunkStorageProvider(new EmptyChunkStorageProvider());
      this.world = new World("test", this.dir.resolve("world"), config);
      this.world.start().get(10L, TimeUnit.SECONDS);

      // The pattern Pla* matches the Plains zone and the set names Plains, so all three positions
      // are kept.
      assertEquals(3, this.find(new BiomeLocationV1.Rule("Pla*", Set.of("Plains"))).size());
      // A null biome set keeps every position in a matching zone.
      assertEquals(3, this.find(new BiomeLocationV1.Rule("Plains", null)).size());
      // The zone matches, but no position is in a Desert biome.
      assertEquals(0, this.find(new BiomeLocationV1.Rule("Plains", Set.of("Desert"))).size());
      // No zone is called Tundra, so every position is dropped.
      assertEquals(0, this.find(new BiomeLocationV1.Rule("Tundra", null)).size());
   }

   @Test
   void aRuleWithoutZoneIsRefusedWithItsPath() {
      ExtraInfo extraInfo = new ExtraInfo();
      // Decoding does not throw; the missing Zone of the second rule, at index 1, is recorded in
      // the ExtraInfo's validation results.
      BiomeLocationV1.Rule.ARRAY_CODEC.decode(BsonArray.parse("[{\"Zone\": \"Plains\"}, {\"Biomes\": [\"Plains\"]}]"), extraInfo);
      assertEquals(List.of("[1].Zone: Value must not be null"), extraInfo.getValidationResults().getEntries().stream().map(Object::toString).toList());
   }

   private Vector3iList find(BiomeLocationV1.Rule rule) throws Exception {
      BiomeLocationV1.Config config = new BiomeLocationV1.Config();
      config.rules = new BiomeLocationV1.Rule[]{rule};
      config.location = new Fixed();
      // Waits up to 10 s, because the filter completes its future asynchronously.
      return config.create().find(this.world.getEntityStore().getStore()).get(10L, TimeUnit.SECONDS);
   }

   /**
    * Three positions far apart.
    */
   private static final class Fixed implements EventLocation.Config {
      @Override
      public EventLocation create() {
         // The store is ignored and the same three positions come back in an already completed
         // future, at 0, 70, 0; 500, 70, -300; and -2000, 70, 1500.
         return store -> {
            Vector3iList positions = new Vector3iList();
            positions.add(0, 70, 0);
            positions.add(500, 70, -300);
            positions.add(-2000, 70, 1500);
            return CompletableFuture.completedFuture(positions);
         };
      }
   }
}
