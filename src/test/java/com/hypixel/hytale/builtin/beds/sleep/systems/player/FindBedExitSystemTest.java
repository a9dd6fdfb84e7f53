package com.hypixel.hytale.builtin.beds.sleep.systems.player;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.hypixel.hytale.builtin.beds.BedsPlugin;
import com.hypixel.hytale.builtin.mounts.BlockMountComponent;
import com.hypixel.hytale.builtin.mounts.MountPlugin;
import com.hypixel.hytale.builtin.mounts.MountedComponent;
import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.shape.Box;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.MovementControllerType;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.blockhitbox.BlockBoundingBoxes;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.asset.type.model.config.ModelAsset;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.LegacyModule;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.modules.collision.CollisionModule;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.interaction.InteractionModule;
import com.hypixel.hytale.server.core.modules.migrations.MigrationModule;
import com.hypixel.hytale.server.core.modules.physics.PhysicsModule;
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

import org.joml.Vector3d;
import org.joml.Vector3i;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A player who gets out of a 1 x 2 bed lands on the free ring cell nearest to where they lay, standing on the floor;
 * leaving another kind of mount moves nobody.
 */
class FindBedExitSystemTest {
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
   void leavingABedMovesThePlayerToTheNearestFreeCellBesideIt() throws Exception {
      new HytaleServer(this.dir.resolve("config.json"));
      this.plugins.setup(List.of(
         LegacyModule.class, MigrationModule.class, BlockModule.class, EntityModule.class, InteractionModule.class, CollisionModule.class, PhysicsModule.class,
         MountPlugin.class, BedsPlugin.class
      ));
      BlockBoundingBoxes.getAssetStore().loadAssets(PluginManifest.CORE_GROUP, List.of(new BlockBoundingBoxes("Bed", new Box(0.0, 0.0, 0.0, 1.0, 0.6, 2.0))));
      BlockType bed = new BlockType() {
         {
            this.id = "Bed";
            this.hitboxType = "Bed";
         }
      };
      BlockType.getAssetStore().loadAssets(PluginManifest.CORE_GROUP, List.of(new BlockType() {
         {
            this.id = "Stone";
         }
      }, bed));
      WorldConfig config = new WorldConfig();
      config.setChunkStorageProvider(new EmptyChunkStorageProvider());
      this.world = new World("test", this.dir.resolve("world"), config);
      this.world.start().get(10L, TimeUnit.SECONDS);
      ChunkStore chunks = this.world.getChunkStore();
      chunks.setGenerator(TestWorldGen.floor(4, "Stone"));
      Ref<ChunkStore> sectionRef = chunks.getChunkSectionReferenceAtBlockAsync(10, 5, 10, 4).get(10L, TimeUnit.SECONDS);
      Model model = Model.createScaledModel(new ModelAsset() {
         {
            this.id = "Player";
            this.boundingBox = new Box(-0.3, 0.0, -0.3, 0.3, 1.8, 0.3);
         }
      }, 1.0F, null);
      Store<EntityStore> store = this.world.getEntityStore().getStore();
      Ref<EntityStore> player = this.onWorld(() -> {
         // The cell nearest to the sleeper, (9, 10), is taken by a stone block.
         BlockSection blocks = chunks.getStore().getComponent(sectionRef, BlockSection.getComponentType());
         blocks.set(9, 5, 10, BlockType.getAssetMap().getIndex("Stone"), 0, 0);
         Holder<EntityStore> holder = EntityStore.REGISTRY.newHolder();
         holder.addComponent(Player.getComponentType(), new Player());
         holder.addComponent(TransformComponent.getComponentType(), new TransformComponent(new Vector3d(10.3, 5.6, 10.6), new Rotation3f()));
         holder.addComponent(ModelComponent.getComponentType(), new ModelComponent(model));
         return store.addEntity(holder, AddReason.SPAWN);
      });

      this.sleepAndLeave(player, MovementControllerType.Seat, bed);
      assertEquals(new Vector3d(10.3, 5.6, 10.6), this.position(player));
      this.sleepAndLeave(player, MovementControllerType.Bed, bed);
      assertEquals(new Vector3d(10.5, 5.0, 9.5), this.position(player));
   }

   private void sleepAndLeave(Ref<EntityStore> player, MovementControllerType type, BlockType bed) throws Exception {
      Store<ChunkStore> chunkStore = this.world.getChunkStore().getStore();
      Store<EntityStore> store = this.world.getEntityStore().getStore();
      this.onWorld(() -> {
         Holder<ChunkStore> bedEntity = ChunkStore.REGISTRY.newHolder();
         bedEntity.addComponent(BlockMountComponent.getComponentType(), new BlockMountComponent(new Vector3i(10, 5, 10), bed, 0));
         Ref<ChunkStore> bedRef = chunkStore.addEntity(bedEntity, AddReason.SPAWN);
         store.addComponent(player, MountedComponent.getComponentType(), new MountedComponent(null, bedRef, type, false));
         return null;
      });
      this.onWorld(() -> {
         store.removeComponent(player, MountedComponent.getComponentType());
         return null;
      });
      // The teleport is carried out on the next tick.
      Thread.sleep(200L);
   }

   private Vector3d position(Ref<EntityStore> player) throws Exception {
      return this.onWorld(() -> new Vector3d(this.world.getEntityStore().getStore().getComponent(player, TransformComponent.getComponentType()).getPosition()));
   }

   private <T> T onWorld(Supplier<T> action) throws Exception {
      return CompletableFuture.supplyAsync(action, this.world).get(10L, TimeUnit.SECONDS);
   }
}
