package com.hypixel.hytale.server.core.universe.world.storage.provider;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.lib.rocksdb.RocksDbNative;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.logger.sentry.SkipSentryException;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.metrics.BucketedOpStats;
import com.hypixel.hytale.metrics.MetricProvider;
import com.hypixel.hytale.metrics.MetricResults;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.universe.world.chunk.heightmap.TreeHeightmap;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.universe.world.storage.IChunkSaver;
import com.hypixel.hytale.server.core.universe.world.storage.component.ChunkSavingSystems;
import com.hypixel.hytale.sneakythrow.SneakyThrow;
import it.unimi.dsi.fastutil.longs.LongList;

import java.io.IOException;
import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;

/**
 * Stores chunk columns, sections, entities, block components and heightmap nodes in separate
 * RocksDB column families of one database.
 */
public class RocksDbChunkStorageProvider implements IChunkStorageProvider<RocksDbChunkStorageProvider.RocksDbResource> {
   @Nonnull
   private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
   // Longest key that may follow a column's chunk key, plus one byte for an exclusive range end.
   static final int COLUMN_RANGE_END_KEY_MAX_BYTES = Math.max(Math.max(14, 13), 28) + 1;

   public static class RocksDbException extends RuntimeException {
      public RocksDbException(@Nonnull String message) {
         super(message);
      }

      public RocksDbException(@Nonnull String message, @Nullable Throwable cause) {
         super(message, cause);
      }

      /**
       * Matches on the message prefix, so it only recognises errors whose text RocksDB reports in
       * this exact form.
       */
      public boolean isNoSpace() {
         return this.getMessage().startsWith("IO error: No space left on device");
      }
   }

   /**
    * Each IO thread reuses its own key, value and write-batch buffers, so a task must finish with
    * its batch before the thread runs another one.
    */
   private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);

   /**
    * Writes, removes and compacts chunk data. Every database call runs as a task on the resource's
    * IO executor, and the counters below feed the metrics.
    */
   public static class Saver implements IChunkSaver, IChunkSaver.Cubic, MetricProvider {
      final RocksDbResource db;
      private final AtomicLong saveCount = new AtomicLong();
      private final AtomicLong saveFailureCount = new AtomicLong();
      private final AtomicLong removeCount = new AtomicLong();
      private final AtomicLong removeFailureCount = new AtomicLong();
      private final AtomicLong totalBytesSaved = new AtomicLong();
      private final AtomicLong flushCount = new AtomicLong();
      private final AtomicLong compactCount = new AtomicLong();
      private final BucketedOpStats serializeStats = new BucketedOpStats();
      private final BucketedOpStats writeStats = new BucketedOpStats();
      private final BucketedOpStats removeStats = new BucketedOpStats();

      /**
       * All rows of one column go into a single write batch, so RocksDB applies them together or
       * not at all. Key and value buffers are reused between puts because the batch copies each
       * key and value when it is added.
       */
      @Nonnull
      private CompletableFuture<Void> submitChunkColumnBatch(
         int x,
         int z,
         @Nullable Holder<ChunkStore> holder,
         @Nonnull List<RocksDbChunkStorageProvider.Saver.SectionToSave> sections,
         @Nonnull List<Holder<EntityStore>> entities,
         @Nonnull List<TreeHeightmap.DrainedNode> heightmapNodes
      ) {
         return this.db.runIo(SneakyThrow.sneakyRunnable(() -> {
            Scratch scratch = RocksDbChunkStorageProvider.SCRATCH.get();
            MemorySegment batch = scratch.writeBatch();
            long serializeStart = System.nanoTime();

            try {
               int totalBytes = 0;
               if (holder != null) {
                  BsonDocument document = ChunkStore.REGISTRY.serialize(holder);
                  // Key sizes per column are 8 bytes for a chunk, 12 for a section, 16 for an
                  // entity UUID, 13 for a heightmap internal node, and 28 for a member (a 12-byte
                  // section key followed by a 16-byte UUID).
                  MemorySegment chunkKey = scratch.keys(8);
                  RocksDbChunkStorageProvider.putChunkKey(chunkKey, 0L, x, z);
                  // The returned length is the only valid part of scratch.value, and the next
                  // stageValue overwrites it, so the put must come before the next serialize.
                  int chunkLength = RocksDbChunkStorageProvider.stageValue(scratch, document);
                  RocksDbNative.writebatchPutCf(batch, this.db.chunkColumn, chunkKey, 8L, scratch.value, chunkLength);
                  totalBytes += chunkLength;
               }

               for (int i = 0; i < sections.size(); i++) {
                  RocksDbChunkStorageProvider.Saver.SectionToSave sectionToSave = sections.get(i);
                  Holder<ChunkStore> sectionHolder = sectionToSave.section;
                  if (sectionHolder != null) {
                     BsonDocument sectionDoc = ChunkStore.REGISTRY.serialize(sectionHolder);
                     MemorySegment sectionKey = scratch.keys(12);
                     RocksDbChunkStorageProvider.putSectionKey(sectionKey, 0L, sectionToSave.x, sectionToSave.y, sectionToSave.z);
                     int sectionLength = RocksDbChunkStorageProvider.stageValue(scratch, sectionDoc);
                     RocksDbNative.writebatchPutCf(batch, this.db.sectionColumn, sectionKey, 12L, scratch.value, sectionLength);
                     totalBytes += sectionLength;
                  }

                  if (sectionToSave.entities != null) {
                     MemorySegment memberKey = scratch.keys(28);

                     // Member rows carry everything in the key and have an empty value.
                     for (int idx = 0; idx < sectionToSave.entities.size(); idx++) {
                        RocksDbChunkStorageProvider.putEntityMemberKey(memberKey, 0L, sectionToSave.x, sectionToSave.y, sectionToSave.z, sectionToSave.entities.get(idx));
                        RocksDbNative.writebatchPutCf(batch, this.db.entityMemberColumn, memberKey, 28L, scratch.value, 0L);
                     }
                  }

                  if (sectionToSave.blockComponents != null) {
                     totalBytes += this.writeBlockComponentRows(
                        scratch, batch, this.db.blockComponentColumn, sectionToSave.x, sectionToSave.y, sectionToSave.z, sectionToSave.blockComponents
                     );
                  }
               }

               for (int i = 0; i < entities.size(); i++) {
                  Holder<EntityStore> entity = entities.get(i);
                  UUIDComponent uuidComponent = entity.getComponent(UUIDComponent.getComponentType());
                  // An entity without a UUID has no key, so it is left out while the rest of the
                  // column is still saved.
                  if (uuidComponent == null) {
                     RocksDbChunkStorageProvider.LOGGER.at(Level.WARNING).log("Skipping entity with no UUID component while saving chunk column (%d, %d)", x, z);
                  } else {
                     UUID uuid = uuidComponent.getUuid();
                     MemorySegment entityKey = scratch.keys(16);
                     RocksDbChunkStorageProvider.putUuidKey(entityKey, 0L, uuid.getMostSignificantBits(), uuid.getLeastSignificantBits());
                     BsonDocument entityDocument = EntityStore.REGISTRY.serialize(entity);
                     int entityLength = RocksDbChunkStorageProvider.stageValue(scratch, entityDocument);
                     RocksDbNative.writebatchPutCf(batch, this.db.entityColumn, entityKey, 16L, scratch.value, entityLength);
                     totalBytes += entityLength;
                  }
               }

               for (int i = 0; i < heightmapNodes.size(); i++) {
                  TreeHeightmap.DrainedNode node = heightmapNodes.get(i);
                  if (node.leaf) {
                     assert node.packed != null;
                     totalBytes += this.stageHeightmapLeaf(batch, scratch, x, z, node.slabY, node.packed);
                  } else {
                     short childMask = node.childMask;
                     short[] sectionMask = node.sectionMask;
                     // The merge read happens before the batch is written, and its time is counted
                     // as serialize time.
                     if (node.partial) {
                        // Partial nodes carry only the touched children; merge with the persisted value
                        // so that the bits of the untouched children are kept.
                        TreeHeightmap.InternalData persisted = this.fetchHeightmapInternalForMerge(
                           x, z, node.depth, node.prefix
                        );
                        if (persisted != null) {
                           childMask |= persisted.childMask();
                           sectionMask = orSectionMasks(
                              sectionMask, persisted.sectionMask()
                           );
                        }
                     }

                     // The value is 3 bytes without a section mask and 2051 bytes with one,
                     // leaving 2048 bytes for the mask.
                     int len = sectionMask == null ? 3 : 2051;
                     MemorySegment key = scratch.keys(13);
                     RocksDbChunkStorageProvider.putHeightmapInternalKey(key, 0L, x, z, node.depth, node.prefix);
                     MemorySegment value = scratch.value(len);
                     RocksDbChunkStorageProvider.writeHeightmapInternalValue(value, childMask, sectionMask);
                     RocksDbNative.writebatchPutCf(batch, this.db.heightmapInternalColumn, key, 13L, value, len);
                     totalBytes += len;
                  }
               }

               // Serialize time runs from serializeStart to here, so it includes the heightmap
               // merge reads.
               long writeStart = System.nanoTime();
               RocksDbNative.write(this.db.db, this.db.writeOptions, batch, scratch.clearErrPtr());
               // Throws on any write error, so the counters below only advance when the batch was
               // committed.
               this.db.checkWriteError(scratch.errPtr);
               long writeEnd = System.nanoTime();
               this.saveCount.getAndIncrement();
               this.totalBytesSaved.getAndAdd(totalBytes);
               this.serializeStats.record(writeStart - serializeStart, totalBytes);
               this.writeStats.record(writeEnd - writeStart, totalBytes);
            } catch (RocksDbChunkStorageProvider.RocksDbException e) {
               this.saveFailureCount.getAndIncrement();
               throw e;
            } finally {
               // The batch is cleared on success and on failure, so the thread's next task never
               // commits rows left over from this one.
               RocksDbNative.writebatchClear(batch);
            }
         }));
      }

      /** A section to write: its data, its entity members and its block components. */
      private static record SectionToSave(
         int x,
         int y,
         int z,
         @Nullable Holder<ChunkStore> section,
         @Nullable List<UUID> entities,
         @Nullable BlockComponentsToSave blockComponents
      ) {
      }

      /**
       * Deletes every row of column (x, z) from all column families in one atomic batch.
       */
      @Nonnull
      @Override
      public CompletableFuture<Void> removeHolder(int x, int z) {
         return this.db.runIo(SneakyThrow.sneakyRunnable(() -> {
            Scratch scratch = RocksDbChunkStorageProvider.SCRATCH.get();
            // One buffer holds the 8-byte start key followed by the range end key, which is at
            // most COLUMN_RANGE_END_KEY_MAX_BYTES long. The two are used as slices of it.
            MemorySegment keys = scratch.keys(8 + RocksDbChunkStorageProvider.COLUMN_RANGE_END_KEY_MAX_BYTES);
            RocksDbChunkStorageProvider.putChunkKey(keys, 0L, x, z);
            long rangeEndBytes = RocksDbChunkStorageProvider.putColumnRangeEndKey(keys, 8L, x, z);
            MemorySegment rangeStart = keys.asSlice(0L, 8L);
            MemorySegment rangeEnd = keys.asSlice(8L, rangeEndBytes);
            long start = System.nanoTime();
            MemorySegment batch = scratch.writeBatch();

            try {
               // Entity rows are found through entity_members, so they are deleted row by row.
               this.deleteColumnEntities(batch, x, z, rangeStart, rangeEnd);
               // The chunk column has a single row per column, so a point delete is enough.
               RocksDbNative.writebatchDeleteCf(batch, this.db.chunkColumn, rangeStart, 8L);
               // The end key is exclusive, so the range covers exactly the keys that begin with
               // this column's 8-byte key.
               RocksDbNative.writebatchDeleteRangeCf(batch, this.db.sectionColumn, rangeStart, 8L, rangeEnd, rangeEndBytes);
               RocksDbNative.writebatchDeleteRangeCf(
                  batch, this.db.blockComponentColumn, rangeStart, 8L, rangeEnd, rangeEndBytes
               );
               RocksDbNative.writebatchDeleteRangeCf(
                  batch, this.db.heightmapNodeColumn, rangeStart, 8L, rangeEnd, rangeEndBytes
               );
               RocksDbNative.writebatchDeleteRangeCf(
                  batch, this.db.heightmapInternalColumn, rangeStart, 8L, rangeEnd, rangeEndBytes
               );
               RocksDbNative.write(this.db.db, this.db.writeOptions, batch, scratch.clearErrPtr());
               this.db.checkWriteError(scratch.errPtr);
            } catch (RocksDbChunkStorageProvider.RocksDbException e) {
               this.removeFailureCount.getAndIncrement();
               throw e;
            } finally {
               RocksDbNative.writebatchClear(batch);
            }

            // Latency and the remove count are only recorded when the write succeeded, because a
            // failure is rethrown before this point.
            long latency = System.nanoTime() - start;
            this.removeCount.getAndIncrement();
            this.removeStats.record(latency, 0L);
         }));
      }

      /**
       * Scans entity_members over [rangeStart, rangeEnd) and queues a delete both for each member
       * row and for the entity it names.
       */
      private void deleteColumnEntities(
         @Nonnull MemorySegment batch, int x, int z, @Nonnull MemorySegment rangeStart, @Nonnull MemorySegment rangeEnd
      ) {
         MemorySegment readOptions = RocksDbNative.readoptionsCreate();

         try (Arena arena = Arena.ofConfined()) {
            // Total order seek makes the seek and the upper bound follow plain key order whatever
            // prefix settings the column has.
            RocksDbNative.readoptionsSetTotalOrderSeek(readOptions, true);
            RocksDbNative.readoptionsSetIterateUpperBound(readOptions, rangeEnd, rangeEnd.byteSize());
            MemorySegment keyLen = arena.allocate(RocksDbNative.C_SIZE_T);
            MemorySegment iter = RocksDbNative.createIteratorCf(this.db.db, readOptions, this.db.entityMemberColumn);

            try {
               RocksDbNative.iterSeek(iter, rangeStart, rangeStart.byteSize());

               while (RocksDbNative.iterValid(iter)) {
                  MemorySegment keyPtr = RocksDbNative.iterKey(iter, keyLen);
                  long klen = RocksDbNative.getSizeT(keyLen, 0L);
                  // The key memory belongs to the iterator and is only valid until iterNext. The
                  // delete below copies it into the batch first.
                  MemorySegment key = keyPtr.reinterpret(klen);
                  // Keys of any other length are still deleted, but no entity row can be derived
                  // from them.
                  if (klen == 28L) {
                     // The last 16 bytes of a member key are the entity's UUID key.
                     RocksDbNative.writebatchDeleteCf(batch, this.db.entityColumn, key.asSlice(12L, 16L), 16L);
                  } else {
                     RocksDbChunkStorageProvider.LOGGER.at(Level.WARNING)
                        .log(
                           "Deleting a corrupted entity_members row in removed column (%d, %d): %d-byte key (expected %d)",
                           x,
                           z,
                           klen,
                           28
                        );
                  }

                  RocksDbNative.writebatchDeleteCf(batch, this.db.entityMemberColumn, key, klen);
                  RocksDbNative.iterNext(iter);
               }

               // iterValid returns false both at the end of the range and on error, so the
               // iterator error is checked after the loop.
               MemorySegment errPtr = arena.allocate(RocksDbNative.C_POINTER);
               RocksDbNative.iterGetError(iter, errPtr);
               RocksDbChunkStorageProvider.checkError(errPtr);
            } finally {
               // The iterator is destroyed before the read options it was created with.
               RocksDbNative.iterDestroy(iter);
            }
         } finally {
            RocksDbNative.readoptionsDestroy(readOptions);
         }
      }

      @Nonnull
      @Override
      public LongList getIndexes() throws IOException {
         return RocksDbChunkStorageProvider.chunkIndexesFromColumn(this.db);
      }

      @Override
      public void flush() throws IOException {
         try {
            RocksDbChunkStorageProvider.flushAllColumns(this.db);
         } catch (RocksDbChunkStorageProvider.RocksDbException e) {
            throw new IOException(e);
         }

         this.flushCount.getAndIncrement();
      }

      @Nonnull
      @Override
      public CompletableFuture<Void> compact(@Nullable long[] removedHint) {
         // A hint narrows compaction to the key range from the smallest to the largest removed
         // chunk key. Keys are compared unsigned, matching RocksDB's bytewise order.
         return this.db.runIo(SneakyThrow.sneakyRunnable(() -> {
            // Without a hint the range stays open and the entity column is compacted as well.
            byte[] start = null;
            byte[] endExclusive = null;
            if (removedHint != null && removedHint.length > 0) {
               byte[] min = null;
               byte[] max = null;

               for (long c : removedHint) {
                  byte[] k = RocksDbChunkStorageProvider.toKey(ChunkUtil.xOfChunkIndex(c), ChunkUtil.zOfChunkIndex(c));
                  if (min == null || Arrays.compareUnsigned(k, min) < 0) {
                     min = k;
                  }

                  if (max == null || Arrays.compareUnsigned(k, max) > 0) {
                     max = k;
                  }
               }

               start = min;
               // One byte longer than the largest key, so the bound lies past every key it prefixes.
               endExclusive = new byte[max.length + 1];
               System.arraycopy(max, 0, endExclusive, 0, max.length);
            }

            try (Arena arena = Arena.ofConfined()) {
               MemorySegment compactOptions = RocksDbNative.compactoptionsCreate();

               try {
                  RocksDbNative.compactoptionsSetBottommostLevelCompaction(compactOptions, (byte) 3);
                  MemorySegment startKey = RocksDbChunkStorageProvider.toNativeKey(arena, start);
                  // A null key with length 0 leaves that side of the range unbounded.
                  long startLen = start == null ? 0L : start.length;
                  MemorySegment endKey = RocksDbChunkStorageProvider.toNativeKey(arena, endExclusive);
                  long endLen = endExclusive == null ? 0L : endExclusive.length;
                  RocksDbNative.compactRangeCfOpt(
                     this.db.db, this.db.chunkColumn, compactOptions, startKey, startLen, endKey, endLen
                  );
                  RocksDbNative.compactRangeCfOpt(
                     this.db.db, this.db.sectionColumn, compactOptions, startKey, startLen, endKey, endLen
                  );
                  RocksDbNative.compactRangeCfOpt(
                     this.db.db, this.db.entityMemberColumn, compactOptions, startKey, startLen, endKey, endLen
                  );
                  RocksDbNative.compactRangeCfOpt(
                     this.db.db, this.db.blockComponentColumn, compactOptions, startKey, startLen, endKey, endLen
                  );
                  RocksDbNative.compactRangeCfOpt(
                     this.db.db, this.db.heightmapNodeColumn, compactOptions, startKey, startLen, endKey, endLen
                  );
                  RocksDbNative.compactRangeCfOpt(
                     this.db.db, this.db.heightmapInternalColumn, compactOptions, startKey, startLen, endKey, endLen
                  );
                  // Entity rows are keyed by UUID rather than by position, so a chunk range does
                  // not cover them. They are compacted only on a full compaction.
                  if (start == null) {
                     RocksDbNative.compactRangeCfOpt(
                        this.db.db, this.db.entityColumn, compactOptions, MemorySegment.NULL, 0L, MemorySegment.NULL, 0L
                     );
                  }

                  this.compactCount.getAndIncrement();
               } finally {
                  RocksDbNative.compactoptionsDestroy(compactOptions);
               }
            }
         }));
      }

      /**
       * Closing the saver leaves the database and its resources open.
       */
      @Override
      public void close() throws IOException {
      }

      @Override
      public void pauseBackgroundSaving(ChunkSavingSystems.Data data) {
         // The pause runs as an IO task, and its future is handed to data so that callers can wait
         // for the pause to take effect.
         data.pushSavingFuture(this.db.runIo(SneakyThrow.sneakyRunnable(() -> {
            try (Arena arena = Arena.ofConfined()) {
               MemorySegment errPtr = arena.allocate(RocksDbNative.C_POINTER);
               // Cleared first so that checkError only sees an error set by this call.
               errPtr.set(RocksDbNative.C_POINTER, 0L, MemorySegment.NULL);
               RocksDbNative.pauseBackgroundWork(this.db.db, errPtr);
               RocksDbChunkStorageProvider.checkError(errPtr);
            }
         })));
      }

      @Nonnull
      @Override
      public CompletableFuture<Void> resumeBackgroundSaving() {
         return this.db.runIo(SneakyThrow.sneakyRunnable(() -> {
            try (Arena arena = Arena.ofConfined()) {
               MemorySegment errPtr = arena.allocate(RocksDbNative.C_POINTER);
               errPtr.set(RocksDbNative.C_POINTER, 0L, MemorySegment.NULL);
               RocksDbNative.continueBackgroundWork(this.db.db, errPtr);
               RocksDbChunkStorageProvider.checkError(errPtr);
            }
         }));
      }

      @Nonnull
      @Override
      public MetricResults toMetricResults() {
         return METRICS_REGISTRY.toMetricResults(this);
      }
   }

   /**
    * Native handles for the database, its column families and its options, plus the executor that
    * all IO runs on.
    */
   public static class RocksDbResource {
      public MemorySegment db;
      public MemorySegment chunkColumn;
      public MemorySegment sectionColumn;
      public MemorySegment entityMemberColumn;
      @Nullable
      public MemorySegment entitySectionColumn;
      public MemorySegment entityColumn;
      public MemorySegment blockComponentColumn;
      public MemorySegment heightmapNodeColumn;
      public MemorySegment heightmapInternalColumn;
      public MemorySegment options;
      @Nullable
      public MemorySegment blockCache;
      @Nullable
      public MemorySegment blobCache;
      public MemorySegment writeOptions;
      public MemorySegment readOptions;
      public MemorySegment flushOptions;
      public boolean statisticsEnabled;
      public boolean readOnly;
      @Nullable
      public MemorySegment defaultColumn;
      public ExecutorService ioExecutor;
      /**
       * Futures of IO tasks that have not completed yet. Each one is removed when it completes.
       */
      private final Set<CompletableFuture<?>> inFlightIo = ConcurrentHashMap.newKeySet();
      @Nullable
      volatile Consumer<RocksDbChunkStorageProvider.RocksDbException> onStopped;
      private final AtomicReference<RocksDbChunkStorageProvider.RocksDbException> stoppedBy = new AtomicReference<>();

      /**
       * Corruption and IO errors are treated as fatal when onStopped is set. Any other error, or
       * any error while onStopped is null, is thrown as a plain RocksDbException.
       */
      void checkWriteError(@Nonnull MemorySegment errPtr) {
         String error = RocksDbNative.consumeError(errPtr);
         if (error == null) {
            return;
         }

         Consumer<RocksDbChunkStorageProvider.RocksDbException> onStopped = this.onStopped;
         if (onStopped != null && (error.startsWith("Corruption: ") || error.startsWith("IO error: "))) {
            RocksDbChunkStorageProvider.RocksDbException stopped = new RocksDbChunkStorageProvider.RocksDbException(error);
            // Only the first fatal error is handed to onStopped.
            if (this.stoppedBy.compareAndSet(null, stopped)) {
               onStopped.accept(stopped);
            }

            // Wrapped so that Sentry skips it.
            throw new RocksDbChunkStorageProvider.RocksDbException(error, new SkipSentryException(this.stoppedBy.get()));
         } else {
            throw new RocksDbChunkStorageProvider.RocksDbException(error);
         }
      }

      @Nonnull
      public <T> CompletableFuture<T> supplyIo(@Nonnull Supplier<T> task) {
         // The future is registered before it is submitted, so it is tracked even if the task
         // finishes at once. It is removed on any completion, including rejection.
         CompletableFuture<T> future = new CompletableFuture<>();
         this.inFlightIo.add(future);
         future.whenComplete((v, t) -> this.inFlightIo.remove(future));

         try {
            this.ioExecutor.execute(() -> {
               try {
                  future.complete(task.get());
               } catch (Throwable t) {
                  future.completeExceptionally(t);
               }
            });
         } catch (RejectedExecutionException e) {
            // A rejected task, for example after the executor is shut down, gives a failed future
            // instead of throwing to the caller.
            future.completeExceptionally(e);
         }

         return future;
      }

      @Nonnull
      public CompletableFuture<Void> runIo(@Nonnull Runnable task) {
         return this.supplyIo(() -> {
            task.run();
            return null;
         });
      }
   }
}
