/*
 * Lets chunk storage be opened so that reads still work while every save or remove returns a
 * future already failed with UnsupportedOperationException. The forLoader factory picks the plain
 * or cubic variant from the loader's runtime type, and both send each write through the shared
 * rejected helper. Only getIndexes ever reaches the wrapped loader.
 */
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockComponentSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.EntitySection;

import it.unimi.dsi.fastutil.longs.LongList;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Chunk saver that permits reads but rejects every write operation. All writes complete exceptionally
 * rather than throwing synchronously.
 *
 * <p>{@link IChunkSaver#getIndexes()} remains readable and delegates to the wrapped loader.
 */
public class ReadOnlyChunkSaver implements IChunkSaver {

   /**
    * Read only by getIndexes; no write path touches it.
    */
   @Nonnull
   private final IChunkLoader loader;

   public ReadOnlyChunkSaver(@Nonnull IChunkLoader loader) {
      this.loader = loader;
   }

   /**
    * For example, a loader that implements IChunkLoader.Cubic yields a ReadOnlyChunkSaver.Cubic,
    * so a caller testing for IChunkSaver.Cubic still gets the section API.
    */
   @Nonnull
   public static ReadOnlyChunkSaver forLoader(@Nonnull IChunkLoader loader) {
      // Cubic loaders get the cubic saver so callers can still see the cubic saver type; its writes are rejected too.
      return loader instanceof IChunkLoader.Cubic cubic ? new ReadOnlyChunkSaver.Cubic(cubic) : new ReadOnlyChunkSaver(loader);
   }

   @Override
   @Nonnull
   public CompletableFuture<Void> saveHolder(int x, int z, @Nonnull Holder<ChunkStore> holder) {
      return rejected(null);
   }

   @Override
   @Nonnull
   public CompletableFuture<Void> removeHolder(int x, int z) {
      return rejected(null);
   }

   @Override
   @Nonnull
   public LongList getIndexes() throws IOException {
      // Any IOException from the loader propagates unchanged to the caller.
      return this.loader.getIndexes();
   }

   // Nothing is ever written, so there is nothing to flush or close.
   @Override
   public void flush() {
   }

   /**
    * The wrapped loader is not closed here, so whoever created it must still close it.
    */
   @Override
   public void close() {
   }

   /**
    * Accepts any IChunkLoader, since like the base class it needs the loader only for getIndexes.
    */
   public static final class Cubic extends ReadOnlyChunkSaver implements IChunkSaver.Cubic {

      public Cubic(@Nonnull IChunkLoader loader) {
         super(loader);
      }

      @Override
      public CompletableFuture<Void> saveSection(
         int x,
         int y,
         int z,
         @Nonnull Store<ChunkStore> holderOrStore,
         @Nonnull Ref<ChunkStore> sectionRef,
         @Nullable Executor completionExecutor,
         @Nullable Runnable ioStarted
      ) {
         // Passes ioStarted through so a caller waiting on that callback is still released.
         return rejected(ioStarted);
      }

      @Override
      @Nonnull
      public CompletableFuture<Void> saveSectionHolder(int x, int sectionY, int z, @Nonnull Holder<ChunkStore> holder) {
         return rejected(null);
      }

      @Override
      @Nonnull
      public CompletableFuture<Void> removeSection(int x, int sectionY, int z) {
         return rejected(null);
      }

      @Override
      public CompletableFuture<Void> saveEntitySection(
         int x,
         int sectionY,
         int z,
         @Nonnull Store<ChunkStore> holderOrStore,
         @Nonnull EntitySection entitySection,
         @Nullable Executor completionExecutor,
         @Nullable Runnable ioStarted
      ) {
         return rejected(ioStarted);
      }

      @Override
      public CompletableFuture<Void> saveBlockComponentSection(
         int x,
         int sectionY,
         int z,
         @Nonnull Store<ChunkStore> holderOrStore,
         @Nonnull BlockComponentSection blockSection,
         @Nullable Executor completionExecutor,
         @Nullable Runnable ioStarted
      ) {
         return rejected(ioStarted);
      }

      @Override
      public CompletableFuture<Void> saveEntity(UUID entityUuid, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> entityRef) {
         // No ioStarted parameter here, so nothing is run before the failure.
         return rejected(null);
      }

      @Override
      @Nonnull
      public CompletableFuture<Void> removeEntity(@Nonnull UUID entityUuid, @Nullable Object replacement) {
         return rejected(null);
      }

      @Override
      @Nonnull
      public CompletableFuture<Void> removeEntityMembership(@Nonnull UUID entityUuid, @Nullable Object replacement) {
         return rejected(null);
      }
   }

   /**
    * A new exception and failed future are built on each call, so no failure object is shared
    * between callers.
    */
   @Nonnull
   protected static CompletableFuture<Void> rejected(@Nullable Runnable ioStarted) {
      // ioStarted runs synchronously on the calling thread before the failed future is returned,
      // even though no I/O is done.
      if (ioStarted != null) {
         ioStarted.run();
      }
      return CompletableFuture.failedFuture(new UnsupportedOperationException("Chunk storage was opened read-only"));
   }
}
