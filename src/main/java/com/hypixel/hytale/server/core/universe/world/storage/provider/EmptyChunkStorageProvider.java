/*
 * Chunk storage that keeps nothing: its data value is a constant TRUE, opening, closing and
 * deleting do nothing, and it reports no stored chunks and no recovery loader. Reads go to the
 * shared EmptyCubicChunkLoader. getSaver returns null, and SaveColumns skips every tick when the
 * saver is null, so columns are never written.
 */
package com.hypixel.hytale.server.core.universe.world.storage.provider;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EmptyCubicChunkLoader;
import com.hypixel.hytale.server.core.universe.world.storage.IChunkLoader;
import com.hypixel.hytale.server.core.universe.world.storage.IChunkSaver;

import java.nio.file.Path;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Chunk storage that stores nothing ("Empty"): every chunk is generated and lives in memory only. A world uses it when
 * its config names no storage that is registered.
 */
public class EmptyChunkStorageProvider implements IChunkStorageProvider<Boolean> {
   /**
    * The codec id a world config uses to select this storage.
    */
   public static final String ID = "Empty";
   @Nonnull
   public static final BuilderCodec<EmptyChunkStorageProvider> CODEC = BuilderCodec.builder(EmptyChunkStorageProvider.class, EmptyChunkStorageProvider::new)
      .build();

   @Nonnull
   @Override
   public Boolean initialize(@Nonnull Store<ChunkStore> store) {
      // Nothing needs opening; TRUE only satisfies the non-null Data return that every other call
      // receives back.
      return Boolean.TRUE;
   }

   /**
    * Nothing is kept, so nothing is copied: the switch is only recorded.
    */
   @Nonnull
   @Override
   public Boolean migrateFrom(@Nonnull Store<ChunkStore> store, @Nonnull IChunkStorageProvider<?> from, @Nonnull Runnable commit) {
      commit.run();
      return Boolean.TRUE;
   }

   @Nonnull
   @Override
   public IChunkLoader getLoader(@Nonnull Boolean data, @Nonnull Store<ChunkStore> store) {
      // One shared loader instance serves every world that uses this storage.
      return EmptyCubicChunkLoader.INSTANCE;
   }

   @Nullable
   @Override
   public IChunkSaver getSaver(@Nonnull Boolean data, @Nonnull Store<ChunkStore> store) {
      // Null tells callers this storage takes no writes.
      return null;
   }

   @Override
   public void close(@Nonnull Boolean data, @Nonnull Store<ChunkStore> store) {
   }

   @Override
   public void delete(@Nonnull Boolean data, @Nonnull Store<ChunkStore> store) {
   }

   @Override
   public boolean hasStoredChunks(@Nonnull Path savePath) {
      // Always false: nothing is ever written under any save path.
      return false;
   }

   @Override
   public void beginRecovery(Path savePath, Path recoveryPath) {
   }

   @Override
   public void revertRecovery(Path savePath, Path recoveryPath) {
   }

   @Nullable
   @Override
   public IChunkLoader getRecoveryLoader(@Nonnull Store<ChunkStore> store, Path backupPath) {
      // No backup copy exists to read from, so recovery has no loader.
      return null;
   }
}
