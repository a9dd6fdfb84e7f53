/*
 * Builds a server by hand rather than with BuiltinTestServer. It sets up the plugins, registers
 * minimal in-memory Stone, Water and Boat assets, and starts a world with empty storage over a
 * stone floor. It then fills one chunk section with water, decodes a SpawnBoatInteraction from
 * BSON, and spawns a player looking down. Running the interaction on the world thread yields one
 * boat entity, which the test checks for position, floating, visibility and failure when the
 * player looks up. The world and the plugin manager are fields so that stop() can tear them down
 * after each test.
 */
package com.hypixel.hytale.builtin.mounts.interactions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.builtin.model.ModelPlugin;
import com.hypixel.hytale.builtin.mounts.MountPlugin;
import com.hypixel.hytale.builtin.mounts.vehicle.BoatComponent;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.Axis;
import com.hypixel.hytale.math.shape.Box;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.fluid.Fluid;
import com.hypixel.hytale.server.core.asset.type.fluid.FluidFX;
import com.hypixel.hytale.server.core.asset.type.model.config.ModelAsset;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.LegacyModule;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.modules.collision.CollisionModule;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.tracker.EntityTrackerSystems;
import com.hypixel.hytale.server.core.modules.interaction.InteractionModule;
import com.hypixel.hytale.server.core.modules.migrations.MigrationModule;
import com.hypixel.hytale.server.core.modules.physics.PhysicsModule;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.FluidSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.universe.world.storage.provider.EmptyChunkStorageProvider;
import com.hypixel.hytale.server.core.universe.world.worldgen.TestWorldGen;
import java.nio.file.Path;
import java.util.ArrayList;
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
 * A player looking down at water spawns a boat on its surface, and the idle boat floats there: dropped from above,
 * it falls back and settles at the surface less the draft.
 */
class SpawnBoatInteractionTest {
   @TempDir
   Path dir;
   private World world;
   private final PluginManager plugins = new PluginManager();

   /**
    * The world is stopped and joined before the plugins shut down; it is still null if the test
    * failed before creating it.
    */
   @AfterEach
   void stop() {
      if (this.world != null) {
         this.world.stop().join();
      }
      this.plugins.shutdown();
   }

   @Test
   void spawnsABoatOnTheWaterWhereItFloats() throws Exception {
      // The server object is built only for what its construction does; the reference is not kept.
      new HytaleServer(this.dir.resolve("config.json"));
      this.plugins.setup(List.of(
         LegacyModule.class, MigrationModule.class, BlockModule.class, EntityModule.class, InteractionModule.class, CollisionModule.class, PhysicsModule.class,
         ModelPlugin.class, MountPlugin.class
      ));
      // Anonymous subclasses with instance initializers set the protected fields directly, giving
      // assets that carry only an id plus the few fields the test needs.
      BlockType.getAssetStore().loadAssets(PluginManifest.CORE_GROUP, List.of(new BlockType() {
         {
            this.id = "Stone";
         }
      }));
      FluidFX.getAssetStore().loadAssets(PluginManifest.CORE_GROUP, List.of(new FluidFX() {
         {
            this.id = "Water";
         }
      }));
      Fluid.getAssetStore().loadAssets(PluginManifest.CORE_GROUP, List.of(new Fluid() {
         {
            this.id = "Water";
            // With a maximum level of 1, the level 1 written below counts as full water.
            this.maxFluidLevel = 1;
            this.fluidFX = "Water";
         }
      }));
      ModelAsset.getAssetStore().loadAssets(PluginManifest.CORE_GROUP, List.of(new ModelAsset() {
         {
            this.id = "Boat";
            this.boundingBox = new Box(-1.0, 0.0, -2.0, 1.0, 0.8, 2.0);
         }
      }));
      WorldConfig config = new WorldConfig();
      // EmptyChunkStorageProvider means no chunk is read from disk, so every chunk comes from the
      // generator set a few lines below.
      config.setChunkStorageProvider(new EmptyChunkStorageProvider());
      this.world = new World("test", this.dir.resolve("world"), config);
      this.world.start().get(10L, TimeUnit.SECONDS);
      ChunkStore chunks = this.world.getChunkStore();
      chunks.setGenerator(TestWorldGen.floor(4, "Stone"));
      // Waits up to 10 s for the chunk section that holds block 10, 5, 10, which is the column
      // under the player.
      Ref<ChunkStore> sectionRef = chunks.getChunkSectionReferenceAtBlockAsync(10, 5, 10, 4).get(10L, TimeUnit.SECONDS);
      // Water from the floor (y 4) up to y 9.
      int[] fluids = new int[BlockSection.VOLUME];
      byte[] levels = new byte[BlockSection.VOLUME];
      // Fills every x and z of the 32-wide section for y 5..9; ChunkUtil.indexBlock turns each
      // coordinate into an index into the arrays of BlockSection.VOLUME entries.
      for (int x = 0; x < 32; x++) {
         for (int y = 5; y <= 9; y++) {
            for (int z = 0; z < 32; z++) {
               fluids[ChunkUtil.indexBlock(x, y, z)] = Fluid.getAssetMap().getIndex("Water");
               levels[ChunkUtil.indexBlock(x, y, z)] = 1;
            }
         }
      }
      this.onWorld(() -> {
         // Component changes must run on the world thread; this replaces the section's fluid data
         // with the water just built.
         chunks.getStore().putComponent(sectionRef, FluidSection.getComponentType(), new FluidSection(fluids, levels));
         return null;
      });

      // Only the Model key is given, naming the Boat asset registered above.
      SpawnBoatInteraction interaction = SpawnBoatInteraction.CODEC.decode(BsonDocument.parse("{\"Model\": \"Boat\"}"), new ExtraInfo());
      Store<EntityStore> store = this.world.getEntityStore().getStore();
      Ref<EntityStore> player = this.onWorld(() -> {
         Holder<EntityStore> holder = EntityStore.REGISTRY.newHolder();
         // The player stands at 12, two blocks above the water's surface at 10, in the column
         // 10.5, 10.5 that holds water.
         holder.addComponent(TransformComponent.getComponentType(), new TransformComponent(new Vector3d(10.5, 12.0, 10.5), new Rotation3f()));
         // A pitch of -π/2 radians about X makes the player look straight down, toward the water.
         holder.addComponent(HeadRotation.getComponentType(), new HeadRotation(new Rotation3f((float)(-Math.PI / 2), 0.0F, 0.0F)));
         // The visibility check near the end looks for the player among the boat's viewers, so the
         // player is given an entity viewer.
         holder.addComponent(EntityModule.get().getEntityViewerComponentType(), new EntityTrackerSystems.EntityViewer(32.0));
         return store.addEntity(holder, AddReason.SPAWN);
      });
      // NotFinished is the state a successful first run leaves; a failed spawn would report
      // Failed, as checked at the end.
      assertEquals(InteractionState.NotFinished, this.use(interaction, player));
      List<TransformComponent> boats = this.onWorld(() -> {
         List<TransformComponent> found = new ArrayList<>();
         // Component index 0 is the first entity of each chunk that has a BoatComponent; with a
         // single boat this collects its transform.
         store.forEachChunk(BoatComponent.getComponentType(), (chunk, buffer) -> found.add(chunk.getComponent(0, TransformComponent.getComponentType())));
         return found;
      });
      assertEquals(1, boats.size());
      // The surface of full water at y 9 is 10; the boat sits 0.26 below it.
      TransformComponent boat = boats.getFirst();
      // 10 minus 0.26 gives 9.74.
      assertEquals(9.74, boat.getPosition().y, 1.0E-6);

      // Dropped from the air, it falls into the water and settles back at the surface.
      this.onWorld(() -> boat.getPosition().y = 11.5);
      // Waits 3 s of real time so that world ticks can run physics; the boat must then be back
      // within 0.05 of 9.74.
      Thread.sleep(3000L);
      assertEquals(9.74, this.onWorld(() -> boat.getPosition().y), 0.05);
      // The player sees the boat it spawned.
      assertTrue(this.onWorld(() -> {
         List<Boolean> seen = new ArrayList<>();
         store.forEachChunk(BoatComponent.getComponentType(), (chunk, buffer) -> seen.add(
            chunk.getComponent(0, EntityModule.get().getVisibleComponentType()).visibleTo.containsKey(player)
         ));
         // Exactly one boat exists, and its Visible component lists the player.
         return seen.equals(List.of(true));
      }));

      // Looking up, there is nothing to spawn on.
      this.onWorld(() -> {
         // Turning the head by 180 about X takes the view from straight down to straight up, where
         // there is no water to spawn on.
         store.getComponent(player, HeadRotation.getComponentType()).getRotation().addRotationOnAxis(Axis.X, 180.0F);
         return null;
      });
      assertEquals(InteractionState.Failed, this.use(interaction, player));
   }

   /**
    * Runs the interaction on the world thread. forEachChunk over HeadRotation supplies a command
    * buffer for the InteractionContext, and only the player has a HeadRotation, so the callback
    * runs once and firstRun fires once. The method returns the state the context is left in.
    */
   private InteractionState use(SpawnBoatInteraction interaction, Ref<EntityStore> player) throws Exception {
      Store<EntityStore> store = this.world.getEntityStore().getStore();
      return this.onWorld(() -> {
         InteractionContext[] context = new InteractionContext[1];
         store.forEachChunk(HeadRotation.getComponentType(), (chunk, buffer) -> {
            context[0] = new InteractionContext(player, player, buffer, null);
            interaction.firstRun(InteractionType.Secondary, context[0], null);
         });
         assertNotNull(context[0]);
         return context[0].getState().state;
      });
   }

   private <T> T onWorld(Supplier<T> action) throws Exception {
      // The world serves as the executor, so the action runs on the world thread; a 10 s timeout
      // keeps a stuck world from hanging the test.
      return CompletableFuture.supplyAsync(action, this.world).get(10L, TimeUnit.SECONDS);
   }
}
