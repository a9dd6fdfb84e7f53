/*
 * Copies chunk data on demand from a source RocksDB database into a target database, then serves
 * every load through the target's own loader. The source is opened lazily, at most once, by
 * source(). If it lives on a non-default file system it is first copied to a temporary directory,
 * which close() deletes. Loading a column copies its chunk and heightmap rows in one batch, then
 * each section found under the column's key prefix, and records the column in copiedColumns so
 * later loads skip the copy. Sections whose copy raised a RocksDbException are kept in
 * brokenSections, and loads of them fail with that exception. Key enumeration reads the source
 * database, not the target.
 */
package com.hypixel.hytale.server.core.universe.world.storage.provider;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.function.consumer.TriIntConsumer;
import com.hypixel.hytale.lib.rocksdb.RocksDbNative;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.chunk.heightmap.TreeHeightmap;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkGrid;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.IChunkLoader;
import com.hypixel.hytale.server.core.universe.world.storage.provider.RocksDbChunkStorageProvider.RocksDbException;
import com.hypixel.hytale.server.core.universe.world.storage.provider.RocksDbChunkStorageProvider.RocksDbResource;
import com.hypixel.hytale.server.core.util.io.FileUtil;
import com.hypixel.hytale.server.core.util.io.MemorySegmentUtil;

import it.unimi.dsi.fastutil.ints.IntLinkedOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.math.BigInteger;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntConsumer;
import java.util.logging.Level;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Wraps targetLoader: each load first makes sure the rows exist in target, copying them from the
 * source when needed. It yields null when there is nothing to copy.
 */
final class RocksDbRecoveryLoader implements IChunkLoader.Cubic {
   private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
   @Nonnull
   private final RocksDbChunkStorageProvider provider;
   @Nonnull
   private final Store<ChunkStore> store;
   /**
    * Database to recover from. It is only checked for being a directory on the first open, and may
    * sit on a non-default file system.
    */
   @Nonnull
   private final Path sourcePath;
   /**
    * Database that recovered rows are written into; all copying runs through its supplyIo.
    */
   @Nonnull
   private final RocksDbResource target;
   @Nonnull
   private final IChunkLoader.Cubic targetLoader;
   /**
    * Chunk indices of columns already copied into target. It is synchronized because it is read on
    * the caller's thread in loadSectionHolder and inside supplyIo tasks.
    */
   private final LongSet copiedColumns = LongSets.synchronize(new LongOpenHashSet());
   /**
    * Sections whose copy failed during copyColumn, with the exception that loadSectionHolder hands
    * back; entries are never removed.
    */
   private final Map<RocksDbRecoveryLoader.SectionPosition, RocksDbException> brokenSections = new ConcurrentHashMap<>();
   /**
    * opened, closed, source, extractedSource and openFailure are only touched inside the
    * synchronized source() and close().
    */
   private boolean opened;
   private boolean closed;
   @Nullable
   private RocksDbResource source;
   /**
    * Temporary copy of a source that lives on a non-default file system; close() deletes it.
    */
   @Nullable
   private Path extractedSource;
   /**
    * First failure from opening the source. It is rethrown on every later call, so the open is
    * never retried.
    */
   @Nullable
   private RuntimeException openFailure;

   RocksDbRecoveryLoader(
      @Nonnull RocksDbChunkStorageProvider provider,
      @Nonnull Store<ChunkStore> store,
      @Nonnull Path sourcePath,
      @Nonnull RocksDbResource target,
      @Nonnull IChunkLoader.Cubic targetLoader
   ) {
      this.provider = provider;
      this.store = store;
      this.sourcePath = sourcePath;
      this.target = target;
      this.targetLoader = targetLoader;
   }

   @Nonnull
   @Override
   public CompletableFuture<Holder<ChunkStore>> loadHolder(int x, int z) {
      // A column already in copiedColumns skips the copy. When copyColumn returns false (no source
      // database, or no chunk row for the column), the result is null instead of a target load.
      return this.target.supplyIo(() -> this.copiedColumns.contains(ChunkUtil.indexChunk(x, z)) || this.copyColumn(x, z))
         .thenCompose(copied -> copied ? this.targetLoader.loadHolder(x, z) : CompletableFuture.completedFuture(null));
   }

   @Override
   public CompletableFuture<Holder<ChunkStore>> loadSectionHolder(int x, int y, int z) {
      // A section that failed while its column was copied fails here with the same exception,
      // rather than loading whatever partial data reached the target.
      RocksDbException broken = this.brokenSections.get(new RocksDbRecoveryLoader.SectionPosition(x, y, z));
      if (broken != null) {
         return CompletableFuture.failedFuture(broken);
      } else {
         // For a column not yet copied, only this one section is copied, and only if target
         // already holds the column's chunk row; otherwise the result is null.
         CompletableFuture<Boolean> copied = this.copiedColumns
            .contains(ChunkUtil.indexChunk(x, z))
            ? CompletableFuture.completedFuture(true)
            : this.target.supplyIo(() -> this.copySectionIntoColumn(x, y, z));
         return copied.<Holder<ChunkStore>>thenCompose(c -> c ? this.targetLoader.loadSectionHolder(x, y, z) : CompletableFuture.completedFuture(null));
      }
   }

   @Nonnull
   @Override
   public LongList getIndexes() {
      // Indices come from the source's 8-byte chunk keys, so this lists what can be recovered
      // rather than what target holds. Without a source database the list is empty.
      RocksDbResource source = this.source();
      if (source == null) {
         return LongList.of();
      } else {
         LongArrayList indexes = new LongArrayList();
         RocksDbChunkStorageProvider.forEachKey(
            source,
            source.chunkColumn,
            8,
            "chunks",
            key -> indexes.add(ChunkUtil.indexChunk(RocksDbChunkStorageProvider.chunkKeyX(key), RocksDbChunkStorageProvider.chunkKeyZ(key)))
         );
         return indexes;
      }
   }

   @Override
   public void forEachSection(@Nonnull TriIntConsumer consumer) {
      RocksDbResource source = this.source();
      if (source != null) {
         // Each 12-byte section key in the source is decoded into x, y and z; nothing is reported
         // when there is no source database.
         RocksDbChunkStorageProvider.forEachKey(
            source,
            source.sectionColumn,
            Integer.BYTES * 3,
            "sections",
            key -> consumer.accept(RocksDbChunkStorageProvider.chunkKeyX(key), RocksDbChunkStorageProvider.sectionKeyY(key), RocksDbChunkStorageProvider.chunkKeyZ(key))
         );
      }
   }

   @Override
   public void forEachSectionY(int x, int z, @Nonnull IntConsumer consumer) {
      RocksDbResource source = this.source();
      if (source != null) {
         RocksDbChunkStorageProvider.forEachSectionKeyY(source, x, z, consumer);
      }
   }

   @Override
   public CompletableFuture<Void> resolveTreeHeightmapColumns(@Nonnull ChunkGrid chunkGrid, int x, int z, TreeHeightmap heightmap) {
      // Tree heightmaps are resolved against target only; nothing is copied from the source here.
      return this.targetLoader.resolveTreeHeightmapColumns(chunkGrid, x, z, heightmap);
   }

   @Override
   public synchronized void close() throws IOException {
      // Closed is set first so any later source() call throws. Both references are cleared, so a
      // second close does nothing more.
      this.closed = true;
      if (this.source != null) {
         this.provider.close(this.source, this.store);
         this.source = null;
      }

      if (this.extractedSource != null) {
         FileUtil.deleteDirectory(this.extractedSource);
         this.extractedSource = null;
      }
   }

   @Nullable
   private synchronized RocksDbResource source() {
      // Opens the source at most once. Because opened is set before the attempt, a missing
      // directory gives null for good, and a failure is stored and rethrown on later calls.
      if (this.closed) {
         throw new IllegalStateException("The recovery loader for " + this.sourcePath + " is closed");
      } else if (this.openFailure != null) {
         throw this.openFailure;
      } else if (this.opened) {
         return this.source;
      } else {
         this.opened = true;

         try {
            // A missing database is not an error: loads return null and enumeration yields
            // nothing.
            if (!Files.isDirectory(this.sourcePath)) {
               LOGGER.at(Level.WARNING).log("There is no RocksDB database to recover from at %s", this.sourcePath.toUri());
               return null;
            } else {
               Path path = this.sourcePath;
               // RocksDB can only open databases on the default file system, so copy it out first
               if (path.getFileSystem() != FileSystems.getDefault()) {
                  this.extractedSource = Files.createTempDirectory("hytale-rocksdb-recovery-");
                  copyFiles(path, this.extractedSource);
                  path = this.extractedSource;
               }

               this.source = RocksDbChunkStorageProvider.open(path, true, null);
               return this.source;
            }
         } catch (IOException e) {
            this.openFailure = new UncheckedIOException("Failed to open " + this.sourcePath + " for recovery", e);
            throw this.openFailure;
         } catch (RuntimeException e) {
            this.openFailure = e;
            throw e;
         }
      }
   }

   /**
    * Copies each regular file under from to the same relative place under to, creating parent
    * directories as needed. The relative path passes through a String because the two paths may
    * belong to different file systems. Files.copy without options throws if a destination already
    * exists, so to must be fresh.
    */
   private static void copyFiles(@Nonnull Path from, @Nonnull Path to) throws IOException {
      try (Stream<Path> paths = Files.walk(from)) {
         Iterator<Path> iterator = paths.iterator();

         while (iterator.hasNext()) {
            Path path = iterator.next();
            if (Files.isRegularFile(path)) {
               Path destination = to.resolve(from.relativize(path).toString());
               Files.createDirectories(destination.getParent());
               Files.copy(path, destination);
            }
         }
      }
   }

   /**
    * Works in two phases: the chunk row and heightmap rows go in one batch, then each section
    * under the column prefix goes in its own batch. If the chunk row is absent, nothing is written
    * and the column is not marked copied. A failing section is stored in brokenSections while the
    * others still go ahead, and the column is marked copied anyway.
    */
   private boolean copyColumn(int x, int z) {
      RocksDbResource source = this.source();
      if (source == null) {
         return false;
      } else {
         try (Arena arena = Arena.ofConfined()) {
            MemorySegment columnStart = arena.allocate(8L);
            RocksDbChunkStorageProvider.putChunkKey(columnStart, 0L, x, z);
            MemorySegment columnEndKey = arena.allocate(RocksDbChunkStorageProvider.COLUMN_RANGE_END_KEY_MAX_BYTES);
            // putColumnRangeEndKey returns the end key's real length, so the slice keeps trailing
            // bytes of the max-sized buffer out of the upper bound.
            MemorySegment columnEnd = columnEndKey.asSlice(0L, RocksDbChunkStorageProvider.putColumnRangeEndKey(columnEndKey, 0L, x, z));
            MemorySegment batch = RocksDbNative.writebatchCreate();

            try {
               if (!copyRow(source, source.chunkColumn, this.target.chunkColumn, columnStart, batch)) {
                  return false;
               }

               copyRows(source, source.heightmapNodeColumn, this.target.heightmapNodeColumn, columnStart, columnEnd, batch);
               copyRows(source, source.heightmapInternalColumn, this.target.heightmapInternalColumn, columnStart, columnEnd, batch);
               this.write(batch);
            } finally {
               RocksDbNative.writebatchDestroy(batch);
            }
         }

         // Ys are gathered from every section-keyed family, so a section holding only entities, or
         // listed only in the legacy entity family, is still copied. The set drops duplicates and
         // keeps first-seen order.
         IntLinkedOpenHashSet sectionYs = new IntLinkedOpenHashSet();
         collectSectionYs(source, source.sectionColumn, Integer.BYTES * 3, "sections", x, z, sectionYs);
         // Entity member keys are 28 bytes, 12 for the section plus 16 for a UUID, so each member
         // contributes its section's y.
         collectSectionYs(source, source.entityMemberColumn, 28, "entity_members", x, z, sectionYs);
         if (source.entitySectionColumn != null) {
            collectSectionYs(source, source.entitySectionColumn, Integer.BYTES * 3, "entity_sections", x, z, sectionYs);
         }

         for (int y : sectionYs) {
            try {
               this.copySection(source, x, y, z);
            } catch (RocksDbException e) {
               this.brokenSections.put(new RocksDbRecoveryLoader.SectionPosition(x, y, z), e);
            }
         }

         this.copiedColumns.add(ChunkUtil.indexChunk(x, z));
         return true;
      }
   }

   private static void collectSectionYs(
      @Nonnull RocksDbResource source,
      @Nonnull MemorySegment family,
      int keyBytes,
      @Nonnull String familyName,
      int x,
      int z,
      @Nonnull IntSet ys
   ) {
      // Keys of this column share the 8-byte column prefix; the range covers every possible suffix
      int suffixBits = 8 * (keyBytes - Long.BYTES);
      // Example: for sections, keyBytes 12 gives suffixBits 32, so a prefix P spans from P·2^32 to
      // (P+1)·2^32. Entity members use keyBytes 28, which gives suffixBits 160. Signum 1 reads the
      // prefix as unsigned, so a high first byte still orders correctly.
      BigInteger from = new BigInteger(1, columnKey(x, z)).shiftLeft(suffixBits);
      BigInteger to = from.add(BigInteger.ONE.shiftLeft(suffixBits));
      RocksDbChunkStorageProvider.forEachKey(source, family, keyBytes, familyName, from, to, key -> ys.add(RocksDbChunkStorageProvider.sectionKeyY(key)));
   }

   /**
    * Checks target, not the source, for the column's chunk row, then copies just this one section.
    * The row is freed before checkError so nothing leaks if that throws; after freeing, only the
    * pointer is compared.
    */
   private boolean copySectionIntoColumn(int x, int y, int z) {
      RocksDbResource source = this.source();
      if (source == null) {
         return false;
      } else {
         try (Arena arena = Arena.ofConfined()) {
            MemorySegment columnKey = arena.allocate(8L);
            RocksDbChunkStorageProvider.putChunkKey(columnKey, 0L, x, z);
            MemorySegment valueLength = arena.allocate(RocksDbNative.C_SIZE_T);
            MemorySegment errPtr = newErrPtr(arena);
            MemorySegment chunkRow = RocksDbNative.getCf(this.target.db, this.target.readOptions, this.target.chunkColumn, columnKey, 8L, valueLength, errPtr);
            if (!chunkRow.equals(MemorySegment.NULL)) {
               RocksDbNative.free(chunkRow);
            }

            RocksDbChunkStorageProvider.checkError(errPtr);
            if (chunkRow.equals(MemorySegment.NULL)) {
               return false;
            }
         }

         return this.copySection(source, x, y, z);
      }
   }

   /**
    * Queues the section row, the entity members and entity rows, and the block component rows in
    * [sectionKey, sectionEnd). Block components are copied only when the section row exists. The
    * batch is written only if a section row or an entity was found; otherwise it returns false and
    * writes nothing.
    */
   private boolean copySection(@Nonnull RocksDbResource source, int x, int y, int z) {
      try (Arena arena = Arena.ofConfined()) {
         MemorySegment sectionKey = arena.allocate(Integer.BYTES * 3);
         RocksDbChunkStorageProvider.putSectionKey(sectionKey, 0L, x, y, z);
         MemorySegment sectionEnd = arena.allocate(RocksDbChunkStorageProvider.SECTION_END_KEY_BYTES);
         RocksDbChunkStorageProvider.putSectionEndKey(sectionEnd, 0L, x, y, z);
         MemorySegment batch = RocksDbNative.writebatchCreate();

         boolean result;
         try {
            boolean hasSection = copyRow(source, source.sectionColumn, this.target.sectionColumn, sectionKey, batch);
            // Called even when hasSection is false, so sections holding only entities are
            // recovered.
            boolean hasEntities = this.copyEntities(source, x, y, z, sectionKey, sectionEnd, batch);
            if (hasSection || hasEntities) {
               if (hasSection) {
                  copyRows(source, source.blockComponentColumn, this.target.blockComponentColumn, sectionKey, sectionEnd, batch);
               }

               this.write(batch);
               return true;
            }

            result = false;
         } finally {
            RocksDbNative.writebatchDestroy(batch);
         }

         return result;
      }
   }

   /**
    * Collects the section's entity UUIDs from the member family and from the legacy packed list,
    * then queues an empty member row and the UUID-keyed entity row for each. Returns true when any
    * UUID was found, even if no entity row existed in the source.
    */
   private boolean copyEntities(
      @Nonnull RocksDbResource source,
      int x,
      int y,
      int z,
      @Nonnull MemorySegment sectionKey,
      @Nonnull MemorySegment sectionEnd,
      @Nonnull MemorySegment batch
   ) {
      LinkedHashSet<UUID> uuids = new LinkedHashSet<>();
      MemorySegment readOptions = RocksDbNative.readoptionsCreate();

      try (Arena arena = Arena.ofConfined()) {
         RocksDbNative.readoptionsSetTotalOrderSeek(readOptions, true);
         RocksDbNative.readoptionsSetIterateUpperBound(readOptions, sectionEnd, sectionEnd.byteSize());
         MemorySegment keyLength = arena.allocate(RocksDbNative.C_SIZE_T);
         MemorySegment iter = RocksDbNative.createIteratorCf(source.db, readOptions, source.entityMemberColumn);

         try {
            RocksDbNative.iterSeek(iter, sectionKey, sectionKey.byteSize());

            while (RocksDbNative.iterValid(iter)) {
               MemorySegment key = RocksDbNative.iterKey(iter, keyLength);
               // Member keys are the section key followed by the entity UUID
               if (RocksDbNative.getSizeT(keyLength, 0L) == Integer.BYTES * 3 + 16) {
                  key = key.reinterpret(Integer.BYTES * 3 + 16);
                  uuids.add(new UUID(key.get(MemorySegmentUtil.LONG_BE, Integer.BYTES * 3), key.get(MemorySegmentUtil.LONG_BE, Integer.BYTES * 3 + Long.BYTES)));
               }

               RocksDbNative.iterNext(iter);
            }

            // An invalid iterator can also mean a read error, so the error slot is checked after
            // the loop ends.
            MemorySegment errPtr = newErrPtr(arena);
            RocksDbNative.iterGetError(iter, errPtr);
            RocksDbChunkStorageProvider.checkError(errPtr);
         } finally {
            RocksDbNative.iterDestroy(iter);
         }

         if (source.entitySectionColumn != null) {
            MemorySegment valueLength = arena.allocate(RocksDbNative.C_SIZE_T);
            MemorySegment legacyErrPtr = newErrPtr(arena);
            // The legacy family holds one packed UUID list per section. A null result from
            // decodeLegacyEntityList adds nothing.
            MemorySegment packed = RocksDbNative.getCf(source.db, source.readOptions, source.entitySectionColumn, sectionKey, Integer.BYTES * 3, valueLength, legacyErrPtr);

            try {
               RocksDbChunkStorageProvider.checkError(legacyErrPtr);
               if (!packed.equals(MemorySegment.NULL)) {
                  long length = RocksDbNative.getSizeT(valueLength, 0L);
                  List<UUID> legacy = RocksDbChunkStorageProvider.Loader.decodeLegacyEntityList(packed.reinterpret(length), length, x, y, z);
                  if (legacy != null) {
                     uuids.addAll(legacy);
                  }
               }
            } finally {
               if (!packed.equals(MemorySegment.NULL)) {
                  RocksDbNative.free(packed);
               }
            }
         }

         MemorySegment memberKey = arena.allocate(Integer.BYTES * 3 + 16L);
         // entityKey views the 16 UUID bytes after the section key, so after each
         // putEntityMemberKey it holds that entity's key for copyRow.
         MemorySegment entityKey = memberKey.asSlice(Integer.BYTES * 3, 16L);
         MemorySegment emptyValue = arena.allocate(1L);

         for (UUID uuid : uuids) {
            RocksDbChunkStorageProvider.putEntityMemberKey(memberKey, 0L, x, y, z, uuid);
            // Member rows carry no data: the value length passed is 0.
            RocksDbNative.writebatchPutCf(batch, this.target.entityMemberColumn, memberKey, memberKey.byteSize(), emptyValue, 0L);
            copyRow(source, source.entityColumn, this.target.entityColumn, entityKey, batch);
         }
      } finally {
         RocksDbNative.readoptionsDestroy(readOptions);
      }

      return !uuids.isEmpty();
   }

   /**
    * Point-reads key from one family and queues the value under the same key in another; returns
    * false when the source has no such row. The key length is the segment's byteSize, so callers
    * pass exactly sized segments or slices.
    */
   private static boolean copyRow(
      @Nonnull RocksDbResource source,
      @Nonnull MemorySegment from,
      @Nonnull MemorySegment to,
      @Nonnull MemorySegment key,
      @Nonnull MemorySegment batch
   ) {
      try (Arena arena = Arena.ofConfined()) {
         MemorySegment valueLength = arena.allocate(RocksDbNative.C_SIZE_T);
         MemorySegment errPtr = newErrPtr(arena);
         MemorySegment value = RocksDbNative.getCf(source.db, source.readOptions, from, key, key.byteSize(), valueLength, errPtr);

         boolean copied;
         try {
            RocksDbChunkStorageProvider.checkError(errPtr);
            if (value.equals(MemorySegment.NULL)) {
               return false;
            }

            RocksDbNative.writebatchPutCf(batch, to, key, key.byteSize(), value, RocksDbNative.getSizeT(valueLength, 0L));
            copied = true;
         } finally {
            if (!value.equals(MemorySegment.NULL)) {
               RocksDbNative.free(value);
            }
         }

         return copied;
      }
   }

   /**
    * Queues every row of from whose key lies in [start, end) under the same key in to. Total-order
    * seek makes the seek and the upper bound apply over the whole key space.
    */
   private static void copyRows(
      @Nonnull RocksDbResource source,
      @Nonnull MemorySegment from,
      @Nonnull MemorySegment to,
      @Nonnull MemorySegment start,
      @Nonnull MemorySegment end,
      @Nonnull MemorySegment batch
   ) {
      MemorySegment readOptions = RocksDbNative.readoptionsCreate();

      try (Arena arena = Arena.ofConfined()) {
         RocksDbNative.readoptionsSetTotalOrderSeek(readOptions, true);
         RocksDbNative.readoptionsSetIterateUpperBound(readOptions, end, end.byteSize());
         MemorySegment keyLength = arena.allocate(RocksDbNative.C_SIZE_T);
         MemorySegment valueLength = arena.allocate(RocksDbNative.C_SIZE_T);
         MemorySegment iter = RocksDbNative.createIteratorCf(source.db, readOptions, from);

         try {
            RocksDbNative.iterSeek(iter, start, start.byteSize());

            while (RocksDbNative.iterValid(iter)) {
               MemorySegment key = RocksDbNative.iterKey(iter, keyLength);
               MemorySegment value = RocksDbNative.iterValue(iter, valueLength);
               // Each pair is queued before iterNext, because the iterator's key and value
               // pointers are only valid until it moves.
               RocksDbNative.writebatchPutCf(batch, to, key, RocksDbNative.getSizeT(keyLength, 0L), value, RocksDbNative.getSizeT(valueLength, 0L));
               RocksDbNative.iterNext(iter);
            }

            MemorySegment errPtr = newErrPtr(arena);
            RocksDbNative.iterGetError(iter, errPtr);
            RocksDbChunkStorageProvider.checkError(errPtr);
         } finally {
            RocksDbNative.iterDestroy(iter);
         }
      } finally {
         RocksDbNative.readoptionsDestroy(readOptions);
      }
   }

   private void write(@Nonnull MemorySegment batch) {
      try (Arena arena = Arena.ofConfined()) {
         MemorySegment errPtr = newErrPtr(arena);
         // Applies a whole batch in one write, so a column's or a section's rows land together or
         // not at all.
         RocksDbNative.write(this.target.db, this.target.writeOptions, batch, errPtr);
         this.target.checkWriteError(errPtr);
      }
   }

   @Nonnull
   private static MemorySegment newErrPtr(@Nonnull Arena arena) {
      // The slot starts as NULL so that checkError can tell no error message was set by the native
      // call.
      MemorySegment errPtr = arena.allocate(RocksDbNative.C_POINTER);
      errPtr.set(RocksDbNative.C_POINTER, 0L, MemorySegment.NULL);
      return errPtr;
   }

   @Nonnull
   private static byte[] columnKey(int x, int z) {
      try (Arena arena = Arena.ofConfined()) {
         MemorySegment key = arena.allocate(8L);
         RocksDbChunkStorageProvider.putChunkKey(key, 0L, x, z);
         return key.toArray(ValueLayout.JAVA_BYTE);
      }
   }

   /**
    * Key for brokenSections; record equality makes positions with the same x, y and z match.
    */
   private record SectionPosition(int x, int y, int z) {
   }
}
