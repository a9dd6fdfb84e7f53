/*
 * Contract for writing chunk columns, addressed by column x and z, where every write returns a
 * future. Default methods make compaction and background-save pause and resume no-ops, so a simple
 * saver only has to implement save, remove, indexes and flush. Cubic adds writes keyed by x, y and
 * z for single sections, their entity and block-component sections, and individual entities by
 * UUID. Its default saveChunkColumn copies the column out of the store, signals the caller, then
 * writes the copy through saveHolder.
 */
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockComponentSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.EntitySection;
import com.hypixel.hytale.server.core.universe.world.storage.component.ChunkSavingSystems;

import it.unimi.dsi.fastutil.longs.LongList;

import java.io.Closeable;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Writes chunk columns to storage. Writes are asynchronous and report failures through their futures.
 */
public interface IChunkSaver extends Closeable {
   /**
    * The holder is a copy detached from the live store, so the write can run after the store has
    * moved on.
    */
   @Nonnull
   CompletableFuture<Void> saveHolder(int x, int z, @Nonnull Holder<ChunkStore> holder);

   @Nonnull
   CompletableFuture<Void> removeHolder(int x, int z);

   @Nonnull
   LongList getIndexes() throws IOException;

   /**
    * Declared to throw IOException, unlike the future-returning writes, so its failures reach the
    * caller directly.
    */
   void flush() throws IOException;

   /**
    * Compacts the storage; {@code removedHint} may name the columns removed since the last compaction. Storage
    * without compaction completes at once.
    */
   @Nonnull
   default CompletableFuture<Void> compact(@Nullable long[] removedHint) {
      // Returns an already completed future, so callers chaining on it continue at once.
      return CompletableFuture.completedFuture(null);
   }

   /**
    * Stops background storage work while a backup copies the files; the future of the pause goes to {@code data}.
    */
   default void pauseBackgroundSaving(@Nonnull ChunkSavingSystems.Data data) {
   }

   @Nonnull
   default CompletableFuture<Void> resumeBackgroundSaving() {
      // Also already completed, matching the empty default pause.
      return CompletableFuture.completedFuture(null);
   }

   /**
    * Vertically segmented extension: sections, their entities and block components are written one by one.
    * {@code ioStarted} runs once the write no longer needs the store, which frees the caller's in-flight slot.
    */
   public interface Cubic extends IChunkSaver {
      CompletableFuture<Void> saveSection(
         int x, int y, int z, @Nonnull Store<ChunkStore> store, @Nonnull Ref<ChunkStore> sectionRef, @Nullable Executor completionExecutor, @Nullable Runnable ioStarted
      );

      @Nonnull
      CompletableFuture<Void> saveSectionHolder(int x, int y, int z, @Nonnull Holder<ChunkStore> holder);

      @Nonnull
      CompletableFuture<Void> removeSection(int x, int y, int z);

      CompletableFuture<Void> saveEntitySection(
         int x, int y, int z, @Nonnull Store<ChunkStore> store, @Nonnull EntitySection entitySection, @Nullable Executor completionExecutor, @Nullable Runnable ioStarted
      );

      CompletableFuture<Void> saveBlockComponentSection(
         int x,
         int y,
         int z,
         @Nonnull Store<ChunkStore> store,
         @Nonnull BlockComponentSection blockSection,
         @Nullable Executor completionExecutor,
         @Nullable Runnable ioStarted
      );

      /**
       * Entities are keyed by their UUID, separately from the section that holds them.
       */
      CompletableFuture<Void> saveEntity(UUID entityUuid, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> entityRef);

      /**
       * {@code storageState} is what the storage recorded for the entity, or null.
       */
      @Nonnull
      CompletableFuture<Void> removeEntity(@Nonnull UUID entityUuid, @Nullable Object storageState);

      @Nonnull
      CompletableFuture<Void> removeEntityMembership(@Nonnull UUID entityUuid, @Nullable Object storageState);

      /**
       * Saves the column entity itself. By default it is copied as a holder and written with saveHolder.
       */
      @Nonnull
      default CompletableFuture<Void> saveChunkColumn(
         int x, int z, @Nonnull Store<ChunkStore> store, @Nonnull Ref<ChunkStore> ref, @Nullable Executor completionExecutor, @Nullable Runnable onIoComplete
      ) {
         // The copy is taken before onIoComplete runs, so when the callback fires the store is no
         // longer read; ChunkSavingSystems passes releaseInFlight here to free its slot at that
         // point.
         Holder<ChunkStore> holder = store.copySerializableEntity(ref);
         // The callback is optional and runs at most once, before the write starts.
         if (onIoComplete != null) {
            onIoComplete.run();
         }

         CompletableFuture<Void> future = this.saveHolder(x, z, holder);
         // Chaining an empty action with whenCompleteAsync yields a future with the same value or
         // failure that completes on completionExecutor, so the caller's callbacks run there; with
         // a null executor they run wherever saveHolder's future completes.
         return completionExecutor == null ? future : future.whenCompleteAsync((v, t) -> {}, completionExecutor);
      }
   }
}
