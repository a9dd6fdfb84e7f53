/*
 * Drives a Place impact against a real, started world and checks the block section and the falling
 * entity after each landing. The test decodes the impact from BSON and starts a world whose
 * generator puts one block at (5, 10, 6). It spawns falling entities and calls the impact through
 * land, which runs on the world's thread. Results are read from one BlockSection that is fetched
 * once and reused, so the three landings share state and their order matters: the first fills (5,
 * 11, 6), the second hits the generated block, and the third checks a hitbox that reaches up into
 * that block.
 */
package com.hypixel.hytale.builtin.fallingblocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.shape.Box;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.blockhitbox.BlockBoundingBoxes;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.RotationTuple;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.fallingblocks.FallingBlockImpact;
import com.hypixel.hytale.server.core.modules.LegacyModule;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.migrations.MigrationModule;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.universe.world.storage.provider.EmptyChunkStorageProvider;
import com.hypixel.hytale.server.core.universe.world.worldgen.TestWorldGen;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.bson.BsonDocument;
import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A falling block with the {@code Place} impact lands as a block in the cell holding its position, with its rotation;
 * where the cell, or another its hitbox covers, is taken it breaks instead and its entity goes.
 */
class PlaceFallingBlockImpactTest {
   @TempDir
   Path dir;
   private World world;
   private final PluginManager plugins = new PluginManager();

   /**
    * Stops the world only if the test got as far as creating it, and waits for the stop before
    * shutting the plugins down.
    */
   @AfterEach
   void stop() {
      if (this.world != null) {
         this.world.stop().join();
      }
      this.plugins.shutdown();
   }

   @Test
   void landsInItsCellOrBreaksWhereTaken() throws Exception {
      new HytaleServer(this.dir.resolve("config.json"));
      this.plugins.setup(List.of(LegacyModule.class, MigrationModule.class, BlockModule.class, EntityModule.class, FallingBlocksPlugin.class));
      // The anonymous subclass sets id in an instance initializer; the type must be loaded into
      // the asset store before its index can be looked up below.
      BlockType sand = new BlockType() {
         {
            this.id = "Sand";
         }
      };
      BlockType.getAssetStore().loadAssets(PluginManifest.CORE_GROUP, List.of(sand));
      // Decoding {"Type": "Place"} through the base codec checks that the type key selects the
      // Place implementation.
      FallingBlockImpact impact = FallingBlockImpact.CODEC.decode(BsonDocument.parse("{\"Type\": \"Place\"}"), new ExtraInfo());
      assertInstanceOf(PlaceFallingBlockImpact.class, impact);
      WorldConfig config = new WorldConfig();
      config.setChunkStorageProvider(new EmptyChunkStorageProvider());
      this.world = new World("test", this.dir.resolve("world"), config);
      // The world must be running before chunks are requested or tasks are run on it; each wait
      // gives up after 10 seconds.
      this.world.start().get(10L, TimeUnit.SECONDS);
      ChunkStore chunks = this.world.getChunkStore();
      chunks.setGenerator(TestWorldGen.stoneAt(5, 10, 6));
      Ref<ChunkStore> sectionRef = chunks.getChunkSectionReferenceAtBlockAsync(5, 10, 6, 4).get(10L, TimeUnit.SECONDS);
      Store<EntityStore> store = this.world.getEntityStore().getStore();
      Ref<EntityStore> falling = this.onWorld(() -> {
         Holder<EntityStore> holder = EntityStore.REGISTRY.newHolder();
         holder.addComponent(TransformComponent.getComponentType(), new TransformComponent(new Vector3d(5.5, 11.2, 6.5), new Rotation3f()));
         return store.addEntity(holder, AddReason.SPAWN);
      });
      // The section component is fetched on the world's thread, and every later assert reads this
      // same object.
      BlockSection blocks = this.onWorld(() -> chunks.getStore().getComponent(sectionRef, BlockSection.getComponentType()));

      // Position (5.5, 11.2, 6.5) floors to the free cell (5, 11, 6), so sand is placed there with
      // rotation 5; after a placement the entity is expected to stay valid.
      this.land(impact, sectionRef, sand, new Vector3d(5.5, 11.2, 6.5), RotationTuple.get(5), falling);
      assertEquals(BlockType.getAssetMap().getIndex("Sand"), blocks.get(5, 11, 6));
      assertEquals(RotationTuple.get(5).index(), blocks.getRotationIndex(5, 11, 6));
      assertTrue(falling.isValid());

      // (5.9, 10.0, 6.1) floors to (5, 10, 6), the generated block, so the cell keeps id 1 and the
      // falling entity is removed.
      this.land(impact, sectionRef, sand, new Vector3d(5.9, 10.0, 6.1), RotationTuple.get(5), falling);
      assertEquals(1, blocks.get(5, 10, 6));
      assertFalse(falling.isValid());

      // Upright, a two-block-tall block needs the cell above free too.
      BlockBoundingBoxes.getAssetStore().loadAssets(PluginManifest.CORE_GROUP, List.of(new BlockBoundingBoxes("Tall", new Box(0.0, 0.0, 0.0, 1.0, 2.0, 1.0))));
      // The door's hitbox is the Tall box, 0 to 2 in y, so at rotation 0 it covers its own cell
      // and the one above.
      BlockType door = new BlockType() {
         {
            this.id = "Door";
            this.hitboxType = "Tall";
         }
      };
      BlockType.getAssetStore().loadAssets(PluginManifest.CORE_GROUP, List.of(door));
      Ref<EntityStore> fallingDoor = this.onWorld(() -> {
         Holder<EntityStore> holder = EntityStore.REGISTRY.newHolder();
         holder.addComponent(TransformComponent.getComponentType(), new TransformComponent(new Vector3d(5.5, 9.0, 6.5), new Rotation3f()));
         return store.addEntity(holder, AddReason.SPAWN);
      });
      // Landing at (5.5, 9.0, 6.5) targets the free cell (5, 9, 6), but the hitbox also covers (5,
      // 10, 6), which is taken. Nothing is placed and the door's entity goes.
      this.land(impact, sectionRef, door, new Vector3d(5.5, 9.0, 6.5), RotationTuple.get(0), fallingDoor);
      assertEquals(0, blocks.get(5, 9, 6));
      assertFalse(fallingDoor.isValid());
   }

   /**
    * Calls apply from inside forEachChunk over chunks with a TransformComponent so that it
    * receives a command buffer, all on the world's thread.
    */
   private void land(
      FallingBlockImpact impact, Ref<ChunkStore> sectionRef, BlockType type, Vector3d position, RotationTuple rotation, Ref<EntityStore> falling
   ) throws Exception {
      Store<EntityStore> store = this.world.getEntityStore().getStore();
      this.onWorld(() -> {
         store.forEachChunk(
            TransformComponent.getComponentType(),
            (chunk, commandBuffer) -> impact.apply(sectionRef, this.world, type, position, rotation, store, falling, commandBuffer)
         );
         return null;
      });
   }

   /**
    * Runs the action with the world as executor and waits up to 10 seconds, so store and section
    * access happen on the world's thread; a timeout or failure comes out as an exception from get.
    */
   private <T> T onWorld(Supplier<T> action) throws Exception {
      return CompletableFuture.supplyAsync(action, this.world).get(10L, TimeUnit.SECONDS);
   }
}
