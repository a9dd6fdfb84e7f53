package com.hypixel.hytale.server.core.universe.world.storage.provider;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.function.consumer.TriIntConsumer;
import com.hypixel.hytale.lib.rocksdb.RocksDbNative;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.IChunkLoader;
import com.hypixel.hytale.server.core.universe.world.storage.IChunkSaver;
import com.hypixel.hytale.server.core.util.io.FileUtil;
import com.hypixel.hytale.server.core.util.io.MemorySegmentUtil;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.io.IOException;
import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class RocksDbChunkStorageProvider implements IChunkStorageProvider<RocksDbChunkStorageProvider.RocksDbResource> {
   @Nonnull
   private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
   /**
    * Each tuning value is read from the named property, falling back to the given default. The
    * readahead default is 2048 * 1024 = 2,097,152 bytes.
    */
   private static final double BLOB_GC_AGE_CUTOFF = parseDoubleProperty("hytale.rocksdb.blob_gc_age_cutoff", 0.25);
   private static final double BLOB_GC_FORCE_THRESHOLD = parseDoubleProperty("hytale.rocksdb.blob_gc_force_threshold", 0.75);
   private static final long BLOB_COMPACTION_READAHEAD_BYTES = parseLongProperty("hytale.rocksdb.blob_compaction_readahead_size", 2048L * 1024L);
   private static final long MIN_BLOB_SIZE_BYTES = parseLongProperty("hytale.rocksdb.min_blob_size", 4096L);

   @Nonnull
   static MemorySegment buildColumnOptions(
      @Nonnull MemorySegment blockCache,
      @Nonnull MemorySegment blobCache,
      long levelCompactionBudgetBytes,
      int prefixLength,
      boolean blobFiles
   ) {
      MemorySegment tableOptions = RocksDbNative.blockBasedOptionsCreate();
      RocksDbNative.blockBasedOptionsSetBlockCache(tableOptions, blockCache);
      RocksDbNative.blockBasedOptionsSetIndexType(tableOptions, 1);
      RocksDbNative.blockBasedOptionsSetFilterPolicy(tableOptions, RocksDbNative.filterpolicyCreateBloomFull(9.9));
      RocksDbNative.blockBasedOptionsSetOptimizeFiltersForMemory(tableOptions, true);
      MemorySegment options = RocksDbNative.optionsCreate();
      RocksDbNative.optionsSetBlockBasedTableFactory(options, tableOptions);
      // The table options are needed only to install the table factory and are destroyed right
      // after.
      RocksDbNative.blockBasedOptionsDestroy(tableOptions);
      RocksDbNative.optionsSetCompactionStyle(options, 0);
      RocksDbNative.optionsOptimizeLevelStyleCompaction(options, levelCompactionBudgetBytes);
      // The level count is read from the options when this runs, so the per-level array matches
      // the level setup chosen by the compaction calls above.
      setCompressionOnEveryLevel(options, 7);
      RocksDbNative.optionsSetLevelCompactionDynamicLevelBytes(options, true);
      RocksDbNative.optionsSetCompactionPri(options, 3);
      RocksDbNative.optionsSetPrefixExtractor(options, RocksDbNative.slicetransformCreateFixedPrefix(prefixLength));
      // Blob settings apply only when blobFiles is set. The blob cache is attached only when a
      // real cache was passed, since NULL means none.
      if (blobFiles) {
         RocksDbNative.optionsSetEnableBlobFiles(options, true);
         RocksDbNative.optionsSetEnableBlobGc(options, true);
         RocksDbNative.optionsSetBlobCompactionReadaheadSize(options, BLOB_COMPACTION_READAHEAD_BYTES);
         RocksDbNative.optionsSetMinBlobSize(options, MIN_BLOB_SIZE_BYTES);
         RocksDbNative.optionsSetBlobGcAgeCutoff(options, BLOB_GC_AGE_CUTOFF);
         RocksDbNative.optionsSetBlobGcForceThreshold(options, BLOB_GC_FORCE_THRESHOLD);
         RocksDbNative.optionsSetBlobCompressionType(options, 7);
         if (!blobCache.equals(MemorySegment.NULL)) {
            RocksDbNative.optionsSetBlobCache(options, blobCache);
         }
      }

      return options;
   }

   private static void setCompressionOnEveryLevel(@Nonnull MemorySegment options, int compression) {
      int levels = RocksDbNative.optionsGetNumLevels(options);

      try (Arena arena = Arena.ofConfined()) {
         MemorySegment perLevel = arena.allocate(ValueLayout.JAVA_INT, levels);

         for (int i = 0; i < levels; i++) {
            perLevel.setAtIndex(ValueLayout.JAVA_INT, i, compression);
         }

         RocksDbNative.optionsSetCompressionPerLevel(options, perLevel, levels);
      }
   }

   @Nonnull
   private static MemorySegment buildDefaultColumnOptions(@Nonnull MemorySegment blockCache) {
      MemorySegment tableOptions = RocksDbNative.blockBasedOptionsCreate();
      RocksDbNative.blockBasedOptionsSetBlockCache(tableOptions, blockCache);
      MemorySegment options = RocksDbNative.optionsCreate();
      RocksDbNative.optionsSetBlockBasedTableFactory(options, tableOptions);
      RocksDbNative.blockBasedOptionsDestroy(tableOptions);
      return options;
   }

   public static class RocksDbException extends RuntimeException {
      public RocksDbException(@Nonnull String message) {
         super(message);
      }

      public RocksDbException(@Nonnull String message, @Nullable Throwable cause) {
         super(message, cause);
      }

      /**
       * Matches RocksDB's error text by prefix; any change in that wording makes this return
       * false.
       */
      public boolean isNoSpace() {
         return this.getMessage().startsWith("IO error: No space left on device");
      }
   }

   static void checkError(@Nonnull MemorySegment errPtr) {
      // A null result means the native call reported no error.
      String error = RocksDbNative.consumeError(errPtr);
      if (error != null) {
         throw new RocksDbException(error);
      }
   }

   static void flushAllColumns(@Nonnull RocksDbResource resource) {
      MemorySegment[] columns = new MemorySegment[]{
         resource.chunkColumn,
         resource.sectionColumn,
         resource.entityMemberColumn,
         resource.entityColumn,
         resource.blockComponentColumn,
         resource.heightmapNodeColumn,
         resource.heightmapInternalColumn
      };

      try (Arena arena = Arena.ofConfined()) {
         MemorySegment columnArray = arena.allocate(RocksDbNative.C_POINTER, columns.length);

         for (int i = 0; i < columns.length; i++) {
            columnArray.setAtIndex(RocksDbNative.C_POINTER, i, columns[i]);
         }

         MemorySegment errPtr = arena.allocate(RocksDbNative.C_POINTER);
         // The error slot must start as NULL, so only an error written by flushCfs is seen
         // afterwards.
         errPtr.set(RocksDbNative.C_POINTER, 0L, MemorySegment.NULL);
         RocksDbNative.flushCfs(resource.db, resource.flushOptions, columnArray, columns.length, errPtr);
         resource.checkWriteError(errPtr);
      }
   }

   private static void releaseOpenResources(
      @Nullable MemorySegment db,
      @Nonnull MemorySegment handlesOut,
      int handleCount,
      @Nonnull MemorySegment dbOptions,
      @Nonnull MemorySegment blockCache,
      @Nonnull MemorySegment blobCache
   ) {
      // Column handles exist only once the database has opened, so they are destroyed and the
      // database closed only when db is non-null.
      if (db != null) {
         for (int i = 0; i < handleCount; i++) {
            RocksDbNative.columnFamilyHandleDestroy(handlesOut.getAtIndex(RocksDbNative.C_POINTER, i));
         }

         RocksDbNative.close(db);
      }

      RocksDbNative.optionsDestroy(dbOptions);
      RocksDbNative.cacheDestroy(blockCache);
      // A NULL blob cache segment means blob caching was not set up, so there is nothing to free.
      if (!blobCache.equals(MemorySegment.NULL)) {
         RocksDbNative.cacheDestroy(blobCache);
      }
   }

   @Nonnull
   private static MemorySegment columnHandle(@Nonnull MemorySegment handlesOut, @Nonnull int[] openSlot, int index, @Nonnull MemorySegment fallback) {
      // A negative slot marks a column family that was not opened; the fallback handle stands in
      // for it.
      return openSlot[index] < 0 ? fallback : handlesOut.getAtIndex(RocksDbNative.C_POINTER, openSlot[index]);
   }

   @Nonnull
   private static String missingNames(@Nonnull String[] names, @Nonnull int[] openSlot, int count) {
      ObjectArrayList<String> missing = new ObjectArrayList<>();

      for (int i = 0; i < count; i++) {
         if (openSlot[i] < 0) {
            missing.add(names[i]);
         }
      }

      return missing.toString();
   }

   @Nonnull
   private static Set<String> listColumnFamilyNames(@Nonnull Arena arena, @Nonnull MemorySegment options, @Nonnull MemorySegment dbPath) {
      MemorySegment lenOut = arena.allocate(RocksDbNative.C_SIZE_T);
      MemorySegment errPtr = arena.allocate(RocksDbNative.C_POINTER);
      errPtr.set(RocksDbNative.C_POINTER, 0L, MemorySegment.NULL);
      // errPtr is cleared first, so a non-null error after the call means the listing failed. No
      // length is read in that case.
      MemorySegment list = RocksDbNative.listColumnFamilies(options, dbPath, lenOut, errPtr);
      String error = RocksDbNative.consumeError(errPtr);
      if (error != null) {
         throw new RocksDbException("Failed to list RocksDB column families: " + error);
      } else {
         long length = RocksDbNative.getSizeT(lenOut, 0L);
         HashSet<String> names = new HashSet<>();

         try {
            MemorySegment entries = list.reinterpret(length * RocksDbNative.C_POINTER.byteSize());

            for (long i = 0L; i < length; i++) {
               // Each name is read as a NUL-terminated C string. The pointer is widened to an
               // unbounded segment because its length is not known ahead of time.
               names.add(entries.getAtIndex(RocksDbNative.C_POINTER, i).reinterpret(Long.MAX_VALUE).getString(0L));
            }
         } finally {
            // The native list is freed even if reading a name throws.
            RocksDbNative.listColumnFamiliesDestroy(list, length);
         }

         return names;
      }
   }

   private static boolean isColumnEmpty(@Nonnull MemorySegment db, @Nonnull MemorySegment column) {
      MemorySegment readOptions = RocksDbNative.readoptionsCreate();

      boolean z;
      try {
         MemorySegment iter = RocksDbNative.createIteratorCf(db, readOptions, column);

         try {
            RocksDbNative.iterSeekToFirst(iter);
            // An iterator that is not valid right after seeking to the first key means the column
            // holds no keys.
            z = !RocksDbNative.iterValid(iter);
         } finally {
            RocksDbNative.iterDestroy(iter);
         }
      } finally {
         RocksDbNative.readoptionsDestroy(readOptions);
      }

      return z;
   }

   @Override
   public void delete(@Nonnull RocksDbResource resource, @Nonnull Store<ChunkStore> store) throws IOException {
      if (resource.readOnly) {
         throw new IllegalStateException("RocksDB storage was opened read-only");
      } else if (!closeInternal(resource)) {
         LOGGER.at(Level.WARNING).log("RocksDB teardown was abandoned; skipping db directory removal to avoid a use-after-free");
      } else {
         FileUtil.deleteDirectory(store.getExternalData().getWorld().getSavePath().resolve("db"));
      }
   }

   /**
    * Returns whether the executor terminated. After an interrupt it still forces shutdown and
    * waits once more, then restores the interrupt flag for the caller.
    */
   private static boolean drainIoExecutor(@Nonnull ExecutorService executor) {
      try {
         if (executor.awaitTermination(30L, TimeUnit.SECONDS)) {
            return true;
         } else {
            executor.shutdownNow();
            return executor.awaitTermination(30L, TimeUnit.SECONDS);
         }
      } catch (InterruptedException e) {
         executor.shutdownNow();
         boolean terminated = false;

         try {
            terminated = executor.awaitTermination(30L, TimeUnit.SECONDS);
         } catch (InterruptedException ignored) {
         }

         Thread.currentThread().interrupt();
         return terminated;
      }
   }

   private static void failPendingIo(@Nonnull RocksDbResource resource) {
      // Works on a snapshot, so futures removing themselves from inFlightIo while being completed
      // do not disturb the loop. All of them share one IOException.
      List<CompletableFuture<?>> pending = List.copyOf(resource.inFlightIo);
      if (!pending.isEmpty()) {
         LOGGER.at(Level.WARNING)
            .log(
               "Completing %d in-flight RocksDB I/O future(s) exceptionally during teardown so joiners fail fast instead of hanging",
               pending.size()
            );
         IOException cause = new IOException("RocksDB storage closed before this I/O task completed");

         for (CompletableFuture<?> future : pending) {
            future.completeExceptionally(cause);
         }
      }
   }

   @Override
   public void close(@NonNullDecl RocksDbResource resource, @NonNullDecl Store<ChunkStore> store) throws IOException {
      try {
         closeInternal(resource);
      } catch (RocksDbChunkStorageProvider.RocksDbException e) {
         throw new IOException(e);
      }
   }

   private static void destroyColumn(@Nonnull RocksDbResource resource, @Nullable MemorySegment column) {
      if (column != null && !column.equals(resource.defaultColumn)) {
         RocksDbNative.columnFamilyHandleDestroy(column);
      }
   }

   /**
    * Teardown order matters. Manual compaction is stopped and the I/O executor drained before any
    * handle is freed, because a task still running would touch freed native memory. A null db
    * means the resource is already closed, so repeat calls do nothing and report success.
    */
   private static boolean closeInternal(@Nonnull RocksDbResource resource) {
      if (resource.db == null) {
         return true;
      } else {
         if (resource.ioExecutor != null) {
            RocksDbNative.disableManualCompaction(resource.db);
            resource.ioExecutor.shutdown();
            // Waits up to 30 s, then forces shutdown and waits up to another 30 s, so a close can
            // block for about a minute.
            boolean drained = drainIoExecutor(resource.ioExecutor);
            // Runs even when draining failed, so callers joining an I/O future get an exception
            // instead of waiting forever.
            failPendingIo(resource);
            if (!drained) {
               LOGGER.at(Level.WARNING)
                  .log(
                     "RocksDB I/O executor did not terminate; leaking native handles to avoid a use-after-free during teardown"
                  );
               // Returns false with every handle, cache and options object still allocated.
               // Callers must treat false as "nothing was freed"; delete relies on this to keep
               // the directory.
               return false;
            }
         }

         try (Arena arena = Arena.ofConfined()) {
            // Only a writable database syncs its WAL and flushes its columns. A read-only one goes
            // straight to releasing handles.
            if (!resource.readOnly) {
               MemorySegment errPtr = arena.allocate(RocksDbNative.C_POINTER);
               errPtr.set(RocksDbNative.C_POINTER, 0L, MemorySegment.NULL);
               RocksDbNative.flushWal(resource.db, true, errPtr);
               resource.checkWriteError(errPtr);
               flushAllColumns(resource);
            }
         } finally {
            destroyColumn(resource, resource.chunkColumn);
            destroyColumn(resource, resource.sectionColumn);
            destroyColumn(resource, resource.entityMemberColumn);
            destroyColumn(resource, resource.entitySectionColumn);
            destroyColumn(resource, resource.entityColumn);
            destroyColumn(resource, resource.blockComponentColumn);
            destroyColumn(resource, resource.heightmapNodeColumn);
            destroyColumn(resource, resource.heightmapInternalColumn);
            // destroyColumn skips whichever handle equals the default column, so the default
            // handle is destroyed exactly once, here.
            if (resource.defaultColumn != null) {
               RocksDbNative.columnFamilyHandleDestroy(resource.defaultColumn);
               resource.defaultColumn = null;
            }

            // Column handles are destroyed before the database is closed, and the options and
            // caches only after it. Each field is nulled so a second close cannot free it twice.
            RocksDbNative.close(resource.db);
            resource.db = null;
            if (resource.writeOptions != null) {
               RocksDbNative.writeoptionsDestroy(resource.writeOptions);
               resource.writeOptions = null;
            }

            if (resource.readOptions != null) {
               RocksDbNative.readoptionsDestroy(resource.readOptions);
               resource.readOptions = null;
            }

            if (resource.flushOptions != null) {
               RocksDbNative.flushoptionsDestroy(resource.flushOptions);
               resource.flushOptions = null;
            }

            if (resource.blockCache != null) {
               RocksDbNative.cacheDestroy(resource.blockCache);
               resource.blockCache = null;
            }

            // A NULL segment means no blob cache was created, so there is nothing to destroy; in
            // that case the field is left as is.
            if (resource.blobCache != null && !resource.blobCache.equals(MemorySegment.NULL)) {
               RocksDbNative.cacheDestroy(resource.blobCache);
               resource.blobCache = null;
            }

            if (resource.options != null) {
               RocksDbNative.optionsDestroy(resource.options);
               resource.options = null;
            }
         }

         return true;
      }
   }

   @Nonnull
   @Override
   public IChunkLoader getLoader(@Nonnull RocksDbResource resource, @Nonnull Store<ChunkStore> store) throws IOException {
      return new RocksDbChunkStorageProvider.Loader(store, resource);
   }

   @Nonnull
   @Override
   public IChunkSaver getSaver(@Nonnull RocksDbResource resource, @Nonnull Store<ChunkStore> store) throws IOException {
      // A read-only resource never hands out a saver, so writes cannot reach a database opened
      // read-only.
      if (resource.readOnly) {
         throw new IllegalStateException("RocksDB storage was opened read-only");
      } else {
         return new RocksDbChunkStorageProvider.Saver(resource);
      }
   }

   @Override
   public boolean hasStoredChunks(@Nonnull Path savePath) {
      return Files.isDirectory(savePath.resolve("db"));
   }

   @Override
   public void beginRecovery(Path file, Path recoveryPath) throws IOException {
      Path db = file.resolve("db");
      if (Files.exists(db)) {
         FileUtil.atomicMove(db, recoveryPath.resolve("db"));
      }
   }

   @Override
   public void revertRecovery(Path file, Path recoveryPath) throws IOException {
      Path moved = recoveryPath.resolve("db");
      if (Files.exists(moved)) {
         Path db = file.resolve("db");
         // A db directory already in place is removed before the moved copy returns, so the move
         // always has a free target.
         if (Files.exists(db)) {
            FileUtil.deleteDirectory(db);
         }

         FileUtil.atomicMove(moved, db);
      }
   }

   @Nullable
   @Override
   public IChunkLoader getRecoveryLoader(@Nonnull Store<ChunkStore> store, Path backupPath) {
      ChunkStore chunkStore = store.getExternalData();
      // Recovery reads are possible only when the store's saver is this provider's Saver and its
      // loader is cubic; otherwise there is no recovery loader.
      return chunkStore.getSaver() instanceof RocksDbChunkStorageProvider.Saver saver
            && chunkStore.getLoader() instanceof IChunkLoader.Cubic loader
         ? new RocksDbRecoveryLoader(this, store, backupPath.resolve("db"), saver.db, loader)
         : null;
   }

   // Encodes chunk coordinates as an 8-byte big-endian key (x then z).
   private static byte[] toKey(int x, int z) {
      // Coordinates are stored as unsigned big-endian bytes, so in key order negative values come
      // after all non-negative ones; x=-1 becomes FF FF FF FF.
      byte[] key = new byte[8];
      key[0] = (byte)(x >>> 24);
      key[1] = (byte)(x >>> 16);
      key[2] = (byte)(x >>> 8);
      key[3] = (byte)x;
      key[4] = (byte)(z >>> 24);
      key[5] = (byte)(z >>> 16);
      key[6] = (byte)(z >>> 8);
      key[7] = (byte)z;
      return key;
   }

   /**
    * Chunk and section keys share the layout x at offset 0 and z at offset 4. Section keys add y
    * at offset 8, which makes them 12 bytes.
    */
   static int chunkKeyX(@Nonnull MemorySegment key) {
      return key.get(MemorySegmentUtil.INT_BE, 0L);
   }

   static int chunkKeyZ(@Nonnull MemorySegment key) {
      return key.get(MemorySegmentUtil.INT_BE, 4L);
   }

   static int sectionKeyY(@Nonnull MemorySegment key) {
      return key.get(MemorySegmentUtil.INT_BE, 8L);
   }

   @Nonnull
   private static LongList chunkIndexesFromColumn(@Nonnull RocksDbChunkStorageProvider.RocksDbResource db) {
      LongArrayList result = new LongArrayList();
      forEachKey(db, db.chunkColumn, 8, "chunks", key -> result.add(ChunkUtil.indexChunk(chunkKeyX(key), chunkKeyZ(key))));
      return result;
   }

   private static void forEachSectionKey(@Nonnull RocksDbChunkStorageProvider.RocksDbResource db, @Nonnull TriIntConsumer consumer) {
      // The key stores y after z, but the consumer receives (x, y, z).
      forEachKey(db, db.sectionColumn, 12, "sections", key -> consumer.accept(chunkKeyX(key), sectionKeyY(key), chunkKeyZ(key)));
   }

   // Iterates only the section keys whose 8-byte chunk prefix matches (x, z).
   static void forEachSectionKeyY(@Nonnull RocksDbChunkStorageProvider.RocksDbResource db, int x, int z, @Nonnull IntConsumer consumer) {
      // Builds the 12-byte range of one chunk: the 8-byte (x, z) prefix shifted up past the 4-byte
      // y. For x=1, z=2 the range runs from 0x00000001_00000002_00000000 up to
      // 0x00000001_00000003_00000000, with the upper bound excluded. This covers every y taken as
      // an unsigned 32-bit value.
      BigInteger from = new BigInteger(1, toKey(x, z)).shiftLeft(32);
      forEachKey(db, db.sectionColumn, 12, "sections", from, from.add(BigInteger.ONE.shiftLeft(32)), key -> consumer.accept(sectionKeyY(key)));
   }

   static void forEachKey(
      @Nonnull RocksDbChunkStorageProvider.RocksDbResource db,
      @Nonnull MemorySegment column,
      int keyBytes,
      @Nonnull String columnName,
      @Nonnull Consumer<MemorySegment> consumer
   ) {
      // Covers the whole key space of the given width: for 8-byte keys, 0 up to 2^64, excluded.
      forEachKey(db, column, keyBytes, columnName, BigInteger.ZERO, BigInteger.ONE.shiftLeft(8 * keyBytes), consumer);
   }

}
