/*
 * Drives SectionSavingSystem ticks by hand over a chunk store whose saver is swapped for a
 * recorder, then runs two test servers in turn on one folder to check an entity's save and reload
 * with its section. In the first test the world's save lock, the saver's pending future and the
 * world's task queue decide the section's needsSaving and isSaving flags. Save completions only
 * apply once consumeTaskQueue runs. The second test's servers share nothing but the temp folder
 * and the entity's UUID.
 */
package com.hypixel.hytale.server.core.universe.world.storage.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.builtin.BuiltinTestServer;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.entity.Dirty;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockComponentSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.ChunkSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.EntitySection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.universe.world.storage.IChunkSaver;

import it.unimi.dsi.fastutil.longs.LongList;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The section saving system starts one save per dirty section, keeps a failed one dirty, and waits while saving is
 * locked. A spawned entity is saved in the section at its position, also by the flush at stop, and loads back into
 * the world with that section.
 */
class SectionSavingSystemTest {
   /**
    * JUnit gives each test a fresh folder; the second test points both servers at it, so the
    * second server reads what the first one flushed.
    */
   @TempDir
   Path dir;

   @Test
   void savesDirtySectionAndRetriesAFailedSave() throws Exception {
      new HytaleServer(this.dir.resolve("config.json"));
      World world = new World("saving", this.dir.resolve("world"), new WorldConfig());
      RecordingSaver saver = new RecordingSaver();
      // Set before any tick, so every save started below reaches the recorder rather than real
      // storage.
      world.getChunkStore().setSaver(saver);
      Store<ChunkStore> store = world.getChunkStore().getStore();
      Holder<ChunkStore> holder = ChunkStore.REGISTRY.newHolder();
      // The recorder reports these coordinates as the string "1,2,3", which the assertions below
      // compare against.
      ChunkSection section = new ChunkSection(null, 1, 2, 3, true);
      holder.putComponent(ChunkSection.getComponentType(), section);
      // The returned ref is later compared with the ref the system passes to saveSection.
      Ref<ChunkStore> ref = store.addEntity(holder, AddReason.LOAD);
      SectionSavingSystem system = new SectionSavingSystem();

      // While saving is locked a tick must start nothing; the lock is released before the next
      // tick.
      world.lockSaving();
      system.tick(0.05F, 0, store);
      assertTrue(saver.saved.isEmpty());
      world.unlockSaving();

      system.tick(0.05F, 0, store);
      assertEquals(List.of("1,2,3"), saver.saved);
      assertEquals(ref, saver.lastRef);
      // needsSaving is cleared as the save starts, while isSaving stays true until the completion
      // is applied on the world thread.
      assertFalse(section.needsSaving());
      assertTrue(section.isSaving());
      // A running save is not started twice.
      system.tick(0.05F, 0, store);
      assertEquals(1, saver.saved.size());

      // Completions run on the world thread (here: its task queue, drained by hand).
      saver.pending.completeExceptionally(new RuntimeException("disk full"));
      // Failing the future alone changes nothing, because the completion is only queued until the
      // task queue is drained.
      assertTrue(section.isSaving());
      world.consumeTaskQueue();
      // A failed save puts the section back to needing a save, so the next tick retries it.
      assertTrue(section.needsSaving());
      assertFalse(section.isSaving());
      // A fresh future is needed; otherwise the retry would get back the future that already
      // failed.
      saver.pending = new CompletableFuture<>();
      system.tick(0.05F, 0, store);
      // The count of 2 is the first save plus the retry.
      assertEquals(2, saver.saved.size());
      saver.pending.complete(null);
      world.consumeTaskQueue();
      // After a successful completion both flags are false, so further ticks start no save.
      assertFalse(section.needsSaving());
      assertFalse(section.isSaving());
   }

   @Test
   void anEntityChangedJustBeforeStopIsBackInItsSectionAfterARestart() throws Exception {
      // Shared across both server lifetimes, so the second server can find the entity again by
      // UUID.
      UUID uuid = UUID.randomUUID();
      // Closing the server stops it, which runs the flush that saves the still-cooling entity.
      try (BuiltinTestServer server = new BuiltinTestServer(this.dir)) {
         // The section is made ready before the spawn so the entity has a loaded section at its
         // position to join.
         server.section(325, 10, 6);
         server.onWorld(() -> {
            // Spawned without a section: it joins the loaded section at its position.
            Holder<EntityStore> entity = EntityStore.REGISTRY.newHolder();
            entity.addComponent(UUIDComponent.getComponentType(), new UUIDComponent(uuid));
            entity.addComponent(TransformComponent.getComponentType(), new TransformComponent(new Vector3d(325.5, 11.0, 6.5), new Rotation3f()));
            // Within its save cooldown: only the flush at stop saves it.
            entity.addComponent(Dirty.getComponentType(), new Dirty(null, true));
            return server.world.getEntityStore().getStore().addEntity(entity, AddReason.SPAWN);
         });
      }

      // Second lifetime on the same folder; the entity can only come from what the first server
      // saved.
      try (BuiltinTestServer server = new BuiltinTestServer(this.dir)) {
         Ref<ChunkStore> section = server.section(325, 10, 6);
         // The component is fetched on the world thread; the same object is then read here to
         // check membership.
         EntitySection members = server.onWorld(() -> section.getStore().getComponent(section, EntitySection.getComponentType()));
         // Null here would mean the entity was not loaded with its section.
         Ref<EntityStore> entity = server.onWorld(() -> server.world.getEntityStore().getRefFromUUID(uuid));
         assertNotNull(entity);
         // Exactly one member proves the entity was neither dropped nor loaded twice.
         assertEquals(Set.of(entity), members.getEntityReferences());
         assertEquals(6.5, server.onWorld(() -> entity.getStore().getComponent(entity, TransformComponent.getComponentType()).getPosition().z));
         // Its Dirty points at the section: a change marks the section for saving.
         assertTrue(server.onWorld(() -> {
            entity.getStore().getComponent(entity, Dirty.getComponentType()).markDirty();
            return members.needsSaving();
         }));
         // Removed, it leaves the section's live references.
         server.onWorld(() -> entity.getStore().removeEntity(entity, RemoveReason.REMOVE));
         // Checked after onWorld returns, so the removal has fully run.
         assertTrue(members.getEntityReferences().isEmpty());
      }
   }

   /** Records section saves; each returns the same pending future, the in-flight slot is released at once. */
   private static final class RecordingSaver implements IChunkSaver.Cubic {
      /**
       * Coordinates of each started save, in call order; its size counts started saves.
       */
      final List<String> saved = new ArrayList<>();
      Ref<ChunkStore> lastRef;
      /**
       * The test replaces this between saves; until then every save returns the same future.
       */
      CompletableFuture<Void> pending = new CompletableFuture<>();

      @Override
      public CompletableFuture<Void> saveSection(
         int x, int y, int z, Store<ChunkStore> store, Ref<ChunkStore> sectionRef, Executor completionExecutor, Runnable ioStarted
      ) {
         this.saved.add(x + "," + y + "," + z);
         this.lastRef = sectionRef;
         ioStarted.run();
         return this.pending;
      }

      @Override
      public CompletableFuture<Void> saveSectionHolder(int x, int y, int z, Holder<ChunkStore> holder) {
         // The remaining operations throw, so any use of them by the system under test fails the
         // test.
         throw new UnsupportedOperationException();
      }

      @Override
      public CompletableFuture<Void> removeSection(int x, int y, int z) {
         throw new UnsupportedOperationException();
      }

      @Override
      public CompletableFuture<Void> saveEntitySection(
         int x, int y, int z, Store<ChunkStore> store, EntitySection entitySection, Executor completionExecutor, Runnable ioStarted
      ) {
         throw new UnsupportedOperationException();
      }

      @Override
      public CompletableFuture<Void> saveBlockComponentSection(
         int x, int y, int z, Store<ChunkStore> store, BlockComponentSection blockSection, Executor completionExecutor, Runnable ioStarted
      ) {
         throw new UnsupportedOperationException();
      }

      @Override
      public CompletableFuture<Void> saveEntity(UUID entityUuid, Store<EntityStore> store, Ref<EntityStore> entityRef) {
         throw new UnsupportedOperationException();
      }

      @Override
      public CompletableFuture<Void> removeEntity(UUID entityUuid, Object storageState) {
         throw new UnsupportedOperationException();
      }

      @Override
      public CompletableFuture<Void> removeEntityMembership(UUID entityUuid, Object storageState) {
         throw new UnsupportedOperationException();
      }

      @Override
      public CompletableFuture<Void> saveHolder(int x, int z, Holder<ChunkStore> holder) {
         throw new UnsupportedOperationException();
      }

      @Override
      public CompletableFuture<Void> removeHolder(int x, int z) {
         throw new UnsupportedOperationException();
      }

      @Override
      public LongList getIndexes() {
         // Reports no stored columns.
         return LongList.of();
      }

      @Override
      public void flush() {
      }

      @Override
      public void close() {
      }
   }
}
