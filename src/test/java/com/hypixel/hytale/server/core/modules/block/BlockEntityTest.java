/*
 * Drives block entities through the chunk store of a started world. A block type carrying a
 * template holder is loaded as an asset and set into a generated section. Its block entity is then
 * read, replaced, taken out, recreated and cleared, each step on the world's thread through
 * onWorld. The anonymous event system records every BlockReplaceEvent seen by an entity holding a
 * Sign, and that list is how replacement is checked. A second test places a teleporter block in
 * one BuiltinTestServer session and reads it back in a fresh session over the same directory.
 */
package com.hypixel.hytale.server.core.modules.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.builtin.BuiltinTestServer;
import com.hypixel.hytale.builtin.adventure.teleporter.TeleporterPlugin;
import com.hypixel.hytale.builtin.adventure.teleporter.component.Teleporter;
import com.hypixel.hytale.builtin.teleport.TeleportPlugin;
import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.modules.LegacyModule;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.migrations.MigrationModule;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockOperations;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockComponentSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.provider.EmptyChunkStorageProvider;
import com.hypixel.hytale.server.core.universe.world.worldgen.TestWorldGen;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.joml.Vector3i;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A block whose type declares a block entity gets a copy of the template bound to its block; placing another block
 * there sends the old entity the replace event and takes its place, and clearing the block removes it. A block entity
 * placed in the live world is saved.
 */
class BlockEntityTest {
   @TempDir
   Path dir;
   /**
    * Set only once a test starts its own world, so stop() skips it while it is still null.
    */
   private World world;
   private final PluginManager plugins = new PluginManager();

   /**
    * Stops the world and waits for that to finish before the modules it runs on are shut down.
    */
   @AfterEach
   void stop() {
      if (this.world != null) {
         this.world.stop().join();
      }
      this.plugins.shutdown();
   }

   @Test
   void blockEntitiesFollowTheirBlocks() throws Exception {
      new HytaleServer(this.dir.resolve("config.json"));
      // The Sign component and its replace listener are registered on the chunk registry before
      // the modules are set up and the world is started.
      ComponentType<ChunkStore, Sign> signType = ChunkStore.REGISTRY.registerComponent(Sign.class, Sign::new);
      List<Vector3i> replaced = new ArrayList<>();
      // Records the block position of each replace event as it arrives, so the list order is the
      // order of replacements.
      ChunkStore.REGISTRY.registerSystem(new EntityEventSystem<ChunkStore, BlockReplaceEvent>(BlockReplaceEvent.class) {
         @Override
         public Query<ChunkStore> getQuery() {
            // The component type serves as the query, so only entities holding a Sign receive the
            // event.
            return signType;
         }

         @Override
         public void handle(int index, ArchetypeChunk<ChunkStore> chunk, Store<ChunkStore> store, CommandBuffer<ChunkStore> buffer, BlockReplaceEvent event) {
            replaced.add(new Vector3i(event.getX(), event.getY(), event.getZ()));
         }
      });
      this.plugins.setup(List.of(LegacyModule.class, MigrationModule.class, BlockModule.class, EntityModule.class));
      Holder<ChunkStore> template = ChunkStore.REGISTRY.newHolder();
      template.addComponent(signType, new Sign());
      // An anonymous subclass sets the id and template directly. After loading, only the asset
      // map's index for Sign is needed.
      BlockType signBlock = new BlockType() {
         {
            this.id = "Sign";
            this.blockEntity = template;
         }
      };
      BlockType.getAssetStore().loadAssets(PluginManifest.CORE_GROUP, List.of(signBlock));
      int signId = BlockType.getAssetMap().getIndex("Sign");
      // declaresComponent is checked against the type's template, so the empty block type, which
      // carries none, declares nothing.
      assertTrue(BlockEntity.declaresComponent(signBlock, signType));
      assertFalse(BlockEntity.declaresComponent(BlockType.EMPTY, signType));
      WorldConfig config = new WorldConfig();
      // With an empty storage provider, every chunk here comes from the generator set below.
      config.setChunkStorageProvider(new EmptyChunkStorageProvider());
      this.world = new World("test", this.dir.resolve("world"), config);
      this.world.start().get(10L, TimeUnit.SECONDS);
      ChunkStore chunks = this.world.getChunkStore();
      // Stone is generated at (5, 10, 6). The sign goes one block above it, at (5, 11, 6), in the
      // same section.
      chunks.setGenerator(TestWorldGen.stoneAt(5, 10, 6));
      Ref<ChunkStore> sectionRef = chunks.getChunkSectionReferenceAtBlockAsync(5, 10, 6, 4).get(10L, TimeUnit.SECONDS);
      Store<ChunkStore> store = chunks.getStore();

      Ref<ChunkStore> first = this.onWorld(() -> {
         // setBlock takes both the numeric id and the BlockType. The lookup runs in the same world
         // task, so it sees the new entity.
         BlockOperations.setBlock(chunks, sectionRef, 5, 11, 6, signId, signBlock, 0, 0, 256);
         return BlockModule.getBlockEntity(this.world, 5, 11, 6);
      });
      assertNotNull(first);
      // BlockStateInfo binds the entity to its section and to the block's index within it, which
      // ChunkUtil.indexBlock computes from the world coordinates.
      BlockModule.BlockStateInfo info = this.onWorld(() -> store.getComponent(first, BlockModule.BlockStateInfo.getComponentType()));
      assertEquals(ChunkUtil.indexBlock(5, 11, 6), info.getIndex());
      assertEquals(sectionRef, info.getSectionRef());
      assertNotNull(this.onWorld(() -> store.getComponent(first, signType)));
      // The template itself never gains a BlockStateInfo, so the placement got its own bound copy.
      assertNull(template.getComponent(BlockModule.BlockStateInfo.getComponentType()));

      // Setting the same block again replaces the old entity. The listener fires once for (5, 11,
      // 6), the first ref becomes invalid, and a new ref takes its place.
      Ref<ChunkStore> second = this.onWorld(() -> {
         BlockOperations.setBlock(chunks, sectionRef, 5, 11, 6, signId, signBlock, 0, 0, 256);
         return BlockModule.getBlockEntity(this.world, 5, 11, 6);
      });
      assertEquals(List.of(new Vector3i(5, 11, 6)), replaced);
      assertFalse(first.isValid());
      assertNotEquals(first, second);

      // takeBlockEntity hands back the entity as a detached holder that still carries its Sign,
      // and it invalidates the live ref.
      Holder<ChunkStore> taken = this.onWorld(() -> BlockEntity.takeBlockEntity(store, store.getComponent(sectionRef, BlockComponentSection.getComponentType()), 5, 11, 6));
      assertNotNull(taken.getComponent(signType));
      assertFalse(second.isValid());
      // ensureBlockEntity creates a new entity at the now empty slot from the sign block type.
      Ref<ChunkStore> ensured = this.onWorld(() -> BlockEntity.ensureBlockEntity(store, sectionRef, store.getComponent(sectionRef, BlockComponentSection.getComponentType()), 5, 11, 6, signBlock, 0));
      assertNotNull(ensured);
      this.onWorld(() -> {
         // Id 0 with BlockType.EMPTY clears the block, which removes its entity, so the lookup
         // afterwards returns null.
         BlockOperations.setBlock(chunks, sectionRef, 5, 11, 6, 0, BlockType.EMPTY, 0, 0, 256);
         return null;
      });
      assertFalse(ensured.isValid());
      assertNull(this.onWorld(() -> BlockModule.getBlockEntity(this.world, 5, 11, 6)));
   }

   @Test
   void aBlockEntityPlacedInTheLiveWorldIsBackAfterARestart() throws Exception {
      // First session: the gate block is placed with a teleporter whose owned warp is "gate". The
      // second session over the same directory can only find it if closing this one saved it.
      try (BuiltinTestServer server = new BuiltinTestServer(this.dir, TeleportPlugin.class, TeleporterPlugin.class)) {
         Teleporter teleporter = new Teleporter();
         teleporter.setOwnedWarp("gate");
         Holder<ChunkStore> template = ChunkStore.REGISTRY.newHolder();
         template.addComponent(Teleporter.getComponentType(), teleporter);
         BlockType gate = new BlockType() {
            {
               this.id = "Gate";
               this.blockEntity = template;
            }
         };
         BlockType.getAssetStore().loadAssets(PluginManifest.CORE_GROUP, List.of(gate));
         // Loads the section holding (325, 11, 6) and returns its ref, which setBlock needs.
         Ref<ChunkStore> sectionRef = server.section(325, 11, 6);
         server.onWorld(() -> {
            BlockOperations.setBlock(server.world.getChunkStore(), sectionRef, 325, 11, 6, BlockType.getAssetMap().getIndex("Gate"), gate, 0, 0, 0);
            return null;
         });
      }

      // Second session over the same directory. No block is placed here, so the warp read back
      // must come from storage.
      try (BuiltinTestServer server = new BuiltinTestServer(this.dir, TeleportPlugin.class, TeleporterPlugin.class)) {
         server.section(325, 11, 6);
         // The section ticks, so its stored block entity is live again.
         Teleporter gate = server.onWorld(() -> {
            Ref<ChunkStore> ref = BlockModule.getBlockEntity(server.world, 325, 11, 6);
            return ref.getStore().getComponent(ref, Teleporter.getComponentType());
         });
         assertEquals("gate", gate.getOwnedWarp());
      }
   }

   /**
    * Runs the supplier as a task with the world as the Executor and waits at most ten seconds. A
    * throw inside arrives wrapped in an ExecutionException, and an overrun raises a
    * TimeoutException.
    */
   private <T> T onWorld(Supplier<T> action) throws Exception {
      return CompletableFuture.supplyAsync(action, this.world).get(10L, TimeUnit.SECONDS);
   }

   /** A block entity component. */
   private static final class Sign implements Component<ChunkStore> {
      /**
       * Sign has no state, so a fresh instance is a full clone.
       */
      @Override
      public Sign clone() {
         return new Sign();
      }
   }
}
