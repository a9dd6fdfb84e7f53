/*
 * Lifecycle contract of a world's chunk storage, selected from the world config through CODEC by
 * its "Type" field. initialize opens the storage and returns a Data value that is handed back to
 * the loader, saver, close and delete calls. migrateFrom moves chunks from another provider and
 * returns its own open Data, and finishMigration runs after that. The recovery methods work on
 * save and recovery paths without an open storage.
 */
package com.hypixel.hytale.server.core.universe.world.storage.provider;

import com.hypixel.hytale.codec.lookup.BuilderCodecMapCodec;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.IChunkLoader;
import com.hypixel.hytale.server.core.universe.world.storage.IChunkSaver;

import java.io.IOException;
import java.nio.file.Path;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Opens a world's chunk storage. {@code Data} is the open storage, handed back to every other call. The world's config
 * picks the provider by its codec id.
 */
public interface IChunkStorageProvider<Data> {
   /**
    * Dispatches on the "Type" field of the config to the codec registered under that id.
    */
   @Nonnull
   BuilderCodecMapCodec<IChunkStorageProvider<?>> CODEC = new BuilderCodecMapCodec<>("Type");

   /**
    * True when both providers are the same class: a switch between them moves no data.
    */
   static boolean sameStorage(@Nonnull IChunkStorageProvider<?> from, @Nonnull IChunkStorageProvider<?> to) {
      // Compares only runtime classes, so two instances of one class with different settings still
      // count as the same storage.
      return from.getClass() == to.getClass();
   }

   @Nonnull
   Data initialize(@Nonnull Store<ChunkStore> store) throws IOException;

   /**
    * Opens the storage for a migration copy; by default as for normal use.
    */
   @Nonnull
   default Data initializeForMigration(@Nonnull Store<ChunkStore> store) throws IOException {
      // Providers that need a different open mode for a migration copy override this; by default
      // it delegates to initialize.
      return this.initialize(store);
   }

   /**
    * Moves the chunks of {@code from} into this storage (a storage that holds chunks uses
    * {@link ChunkStorageMigration#copy}); {@code commit} records the switch. Returns the open new storage.
    */
   @Nonnull
   Data migrateFrom(@Nonnull Store<ChunkStore> store, @Nonnull IChunkStorageProvider<?> from, @Nonnull Runnable commit)
      throws ChunkStorageMigrationException;

   /**
    * Runs once a migration into this storage is complete.
    */
   default void finishMigration(@Nonnull Data data, @Nonnull Store<ChunkStore> store) {
   }

   @Nonnull
   IChunkLoader getLoader(@Nonnull Data data, @Nonnull Store<ChunkStore> store) throws IOException;

   /**
    * Null when the storage takes no writes.
    */
   @Nullable
   IChunkSaver getSaver(@Nonnull Data data, @Nonnull Store<ChunkStore> store) throws IOException;

   /**
    * Ends use of the open storage; delete is the separate call that removes what it holds.
    */
   void close(@Nonnull Data data, @Nonnull Store<ChunkStore> store) throws IOException;

   void delete(@Nonnull Data data, @Nonnull Store<ChunkStore> store) throws IOException;

   /**
    * Checks a save path without opening a storage, so it can be called before initialize.
    */
   boolean hasStoredChunks(@Nonnull Path savePath);

   /**
    * Takes a save path and a recovery path; revertRecovery below takes the same pair.
    */
   void beginRecovery(Path savePath, Path recoveryPath) throws IOException;

   void revertRecovery(Path savePath, Path recoveryPath) throws IOException;

   /**
    * A loader over an old copy of the storage, or null when this storage cannot read one.
    */
   @Nullable
   IChunkLoader getRecoveryLoader(@Nonnull Store<ChunkStore> store, Path backupPath);
}
