package com.hypixel.hytale.server.core.universe.world.storage.provider;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.function.consumer.TriIntConsumer;
import com.hypixel.hytale.lib.rocksdb.RocksDbNative;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.metrics.BucketedOpStats;
import com.hypixel.hytale.metrics.MetricProvider;
import com.hypixel.hytale.metrics.MetricResults;
import com.hypixel.hytale.metrics.MetricsRegistry;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockComponentChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.ChunkColumn;
import com.hypixel.hytale.server.core.universe.world.chunk.ChunkFlag;
import com.hypixel.hytale.server.core.universe.world.chunk.EntityChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.environment.EnvironmentChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.heightmap.HeightmapColumn;
import com.hypixel.hytale.server.core.universe.world.chunk.heightmap.IHeightmap;
import com.hypixel.hytale.server.core.universe.world.chunk.heightmap.TreeHeightmap;
import com.hypixel.hytale.server.core.universe.world.chunk.section.ChunkSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.EntitySection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.universe.world.storage.IChunkLoader;
import com.hypixel.hytale.server.core.util.BsonUtil;
import com.hypixel.hytale.sneakythrow.SneakyThrow;
import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectLinkedOpenHashSet;
import it.unimi.dsi.fastutil.objects.ReferenceOpenHashSet;

import java.io.IOException;
import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.IntConsumer;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;

public class RocksDbChunkStorageProvider implements IChunkStorageProvider<RocksDbChunkStorageProvider.RocksDbResource> {
   @Nonnull
   private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

   /**
    * Attached to each loaded entity's transform, this identifies the section row the entity was
    * read from.
    */
   record EntityMemberRow(@Nonnull RocksDbResource db, int x, int y, int z) {
   }

   /**
    * Heightmap internal nodes found by a skeleton scan, plus whether the scan is complete.
    */
   record SkeletonScan(@Nonnull List<TreeHeightmap.InternalData> internals, boolean complete) {
   }

   /**
    * Scratch buffers are per thread and reused across calls. A load must finish with its keys and
    * values before the same thread starts another.
    */
   private static final ThreadLocal<RocksDbChunkStorageProvider.Scratch> SCRATCH = ThreadLocal.<RocksDbChunkStorageProvider.Scratch>withInitial(
         RocksDbChunkStorageProvider.Scratch::new
   );

   private static void multiGet(@Nonnull MemorySegment db, @Nonnull MemorySegment readOptions, @Nonnull RocksDbChunkStorageProvider.Scratch s, int n) {
      RocksDbNative.multiGetCf(db, readOptions, s.cfPtrs, n, s.keyPtrs, s.keyLens, s.valuePtrs, s.valueLens, s.errs);
      int failed = 0;

      while (failed < n) {
         // This while loop only looks for the first row with an error. Once one is found, every
         // row's error string and value buffer is freed and reset to NULL before the throw, so a
         // caller that catches the exception has nothing left to release.
         if (!s.errs.getAtIndex(RocksDbNative.C_POINTER, failed).equals(MemorySegment.NULL)) {
            String message = null;

            for (int i = 0; i < n; i++) {
               MemorySegment err = s.errs.getAtIndex(RocksDbNative.C_POINTER, i);
               if (!err.equals(MemorySegment.NULL)) {
                  if (message == null) {
                     // RocksDB error strings are NUL-terminated C strings of unknown length, so
                     // the segment is widened to read up to the terminator. Only the first message
                     // is kept.
                     message = err.reinterpret(Long.MAX_VALUE).getString(0L);
                  }

                  RocksDbNative.free(err);
                  s.errs.setAtIndex(RocksDbNative.C_POINTER, i, MemorySegment.NULL);
               }

               MemorySegment value = s.valuePtrs.getAtIndex(RocksDbNative.C_POINTER, i);
               if (!value.equals(MemorySegment.NULL)) {
                  RocksDbNative.free(value);
                  s.valuePtrs.setAtIndex(RocksDbNative.C_POINTER, i, MemorySegment.NULL);
               }
            }

            throw new RocksDbChunkStorageProvider.RocksDbException("multiGet failed: " + message);
         }

         failed++;
      }
   }

   /** Frees every value buffer of a multiGet the caller decided not to keep. */
   private static void freeValues(@Nonnull RocksDbChunkStorageProvider.Scratch s, int n) {
      for (int i = 0; i < n; i++) {
         MemorySegment value = s.valuePtrs.getAtIndex(RocksDbNative.C_POINTER, i);
         if (!value.equals(MemorySegment.NULL)) {
            RocksDbNative.free(value);
            s.valuePtrs.setAtIndex(RocksDbNative.C_POINTER, i, MemorySegment.NULL);
         }
      }
   }

   /**
    * valueLens is a size_t array. With an 8-byte size_t, row 2's length sits at byte offset 16.
    */
   private static long valueLen(@Nonnull RocksDbChunkStorageProvider.Scratch s, int i) {
      return RocksDbNative.getSizeT(s.valueLens, i * RocksDbNative.C_SIZE_T.byteSize());
   }

   private static void setKeyLen(@Nonnull RocksDbChunkStorageProvider.Scratch s, int i, long len) {
      RocksDbNative.setSizeT(s.keyLens, i * RocksDbNative.C_SIZE_T.byteSize(), len);
   }

   /** Arena-allocated copy of a key; a null key maps to a NULL segment. */
   @Nonnull
   private static MemorySegment toNativeKey(@Nonnull Arena arena, @Nullable byte[] key) {
      if (key == null) {
         return MemorySegment.NULL;
      } else {
         MemorySegment segment = arena.allocate(key.length);
         MemorySegment.copy(key, 0, segment, ValueLayout.JAVA_BYTE, 0L, key.length);
         return segment;
      }
   }

   /**
    * Zero-copy view of one multiGet value: a ByteBuffer over the RocksDB-allocated buffer, freed by the loader as
    * soon as decoding finishes.
    */
   @Nullable
   private static ByteBuffer valueBuffer(@Nonnull RocksDbChunkStorageProvider.Scratch s, int i) {
      MemorySegment segment = s.valuePtrs.getAtIndex(RocksDbNative.C_POINTER, i);
      if (segment.equals(MemorySegment.NULL)) {
         return null;
      } else {
         long len = valueLen(s, i);
         // The cap is 268435456 bytes (2^28, 256 MiB). An oversized row yields null just like an
         // absent row, so callers cannot tell the two apart.
         if (len > 268435456L) {
            RocksDbChunkStorageProvider.LOGGER.at(Level.WARNING).log("Skipping oversized row: %d bytes (max %d)", len, 268435456L);
            return null;
         } else {
            // The buffer aliases native memory owned by RocksDB. It becomes invalid once
            // freeValues runs, so it must be fully decoded before then and must never be stored.
            return segment.reinterpret(len).asByteBuffer();
         }
      }
   }

   /**
    * Encodes a document into a pooled buffer and copies that buffer into an arena-owned segment.
    */
   private static int stageValue(@Nonnull RocksDbChunkStorageProvider.Scratch s, @Nullable BsonDocument data) {
      int length = BsonUtil.encodeInto(data, s.bson);
      MemorySegment.copy(s.bson.getInternalBuffer(), 0, s.value(length), ValueLayout.JAVA_BYTE, 0L, length);
      return length;
   }

   /**
    * This class serves column and section loads from RocksDB on the IO pool and tracks hit, miss,
    * failure, unreadable-row and byte counts.
    */
   public static class Loader implements IChunkLoader, IChunkLoader.Cubic, MetricProvider {
      @Nonnull
      public static final MetricsRegistry<RocksDbChunkStorageProvider.Loader> METRICS_REGISTRY = new MetricsRegistry<RocksDbChunkStorageProvider.Loader>()
         .register("LoadCount", l -> l.loadCount.get(), Codec.LONG)
         .register("LoadHitCount", l -> l.loadHitCount.get(), Codec.LONG)
         .register("LoadMissCount", l -> l.loadMissCount.get(), Codec.LONG)
         .register("LoadFailureCount", l -> l.loadFailureCount.get(), Codec.LONG)
         .register("TotalBytesLoaded", l -> l.totalBytesLoaded.get(), Codec.LONG)
         .register("UnreadableRowCount", l -> l.unreadableRowCount.get(), Codec.LONG)
         .register("ReadStats", l -> l.readStats)
         .register("DeserializeStats", l -> l.deserializeStats);
      private final Store<ChunkStore> store;
      private final RocksDbChunkStorageProvider.RocksDbResource db;
      private final AtomicLong loadCount = new AtomicLong();
      private final AtomicLong loadHitCount = new AtomicLong();
      private final AtomicLong loadMissCount = new AtomicLong();
      private final AtomicLong loadFailureCount = new AtomicLong();
      private final AtomicLong totalBytesLoaded = new AtomicLong();
      private final AtomicLong unreadableRowCount = new AtomicLong();
      private final BucketedOpStats readStats = new BucketedOpStats();
      private final BucketedOpStats deserializeStats = new BucketedOpStats();
      private static final int MAX_RESOLVE_ATTEMPTS = 3;

      public Loader(Store<ChunkStore> store, RocksDbChunkStorageProvider.RocksDbResource db) {
         this.store = store;
         this.db = db;
      }

      @Nonnull
      @Override
      public CompletableFuture<Holder<ChunkStore>> loadHolder(int chunkX, int chunkZ) {
         // Reads the column row on the IO pool; an un-skeletoned tree heightmap is then seeded from a skeleton scan.
         return this.db
            .supplyIo(
               SneakyThrow.<Holder<ChunkStore>, Throwable>sneakySupplier(() -> {
                  RocksDbChunkStorageProvider.Scratch s = RocksDbChunkStorageProvider.SCRATCH.get();
                  int n = 1;
                  s.ensureArrays(1);
                  int keysLen = 10;
                  MemorySegment keys = s.keys(10);
                  RocksDbChunkStorageProvider.putChunkKey(keys, 0L, chunkX, chunkZ);
                  s.cfPtrs.setAtIndex(RocksDbNative.C_POINTER, 0L, this.db.chunkColumn);
                  // Only the first 8 bytes of the key buffer form the column key.
                  s.keyPtrs.setAtIndex(RocksDbNative.C_POINTER, 0L, keys.asSlice(0L, 8L));
                  RocksDbChunkStorageProvider.setKeyLen(s, 0, 8L);
                  long readStart = System.nanoTime();

                  // A failed read is counted and rethrown. No value buffers need freeing here
                  // because multiGet has already released them.
                  try {
                     RocksDbChunkStorageProvider.multiGet(this.db.db, this.db.readOptions, s, 1);
                  } catch (RocksDbChunkStorageProvider.RocksDbException e) {
                     this.loadFailureCount.getAndIncrement();
                     throw e;
                  }

                  long readEnd = System.nanoTime();
                  int totalBytes = 0;

                  Holder<ChunkStore> holder;
                  boolean dirtyForRewrite;
                  try {
                     // Bytes are summed before the size check, so an oversized row still counts
                     // toward readStats even though it is reported as a miss.
                     for (int i = 0; i < 1; i++) {
                        if (!s.valuePtrs.getAtIndex(RocksDbNative.C_POINTER, i).equals(MemorySegment.NULL)) {
                           totalBytes += (int)RocksDbChunkStorageProvider.valueLen(s, i);
                        }
                     }

                     // loadCount is counted only after a successful read. Read failures go to
                     // loadFailureCount alone.
                     this.loadCount.getAndIncrement();
                     this.readStats.record(readEnd - readStart, totalBytes);
                     ByteBuffer valueBuffer = RocksDbChunkStorageProvider.valueBuffer(s, 0);
                     // Null covers both an absent row and an oversized one, and both count as
                     // misses.
                     if (valueBuffer == null) {
                        this.loadMissCount.getAndIncrement();
                        return null;
                     }

                     this.loadHitCount.getAndIncrement();
                     this.totalBytesLoaded.getAndAdd(totalBytes);
                     BsonDocument document = BsonUtil.readFromBuffer(valueBuffer);
                     holder = ChunkStore.REGISTRY.deserialize(document);
                     if (holder == null) {
                        RocksDbChunkStorageProvider.LOGGER.at(Level.WARNING).log("Skipping column (%d, %d): column payload failed to deserialize", chunkX, chunkZ);
                        return null;
                     }

                     ChunkColumn chunkColumnComponent = holder.ensureAndGetComponent(ChunkColumn.getComponentType());
                     // A column that still carries section holders, or an entity, block component
                     // or environment chunk, is flagged so the world chunk is rewritten in the
                     // current format.
                     dirtyForRewrite = chunkColumnComponent.getSectionHolders() != null
                        || holder.getComponent(EntityChunk.getComponentType()) != null
                        || holder.getComponent(BlockComponentChunk.getComponentType()) != null
                        || holder.getComponent(EnvironmentChunk.getComponentType()) != null;
                  } finally {
                     // This runs on every exit, including the miss and failed-deserialize returns,
                     // so the native value is always released exactly once.
                     RocksDbChunkStorageProvider.freeValues(s, 1);
                  }

                  WorldChunk worldChunkComponent = holder.getComponent(WorldChunk.getComponentType());

                  // With assertions disabled, a holder without a WorldChunk fails at the load call
                  // below instead.
                  assert worldChunkComponent != null;

                  worldChunkComponent.load(chunkX, chunkZ);
                  if (dirtyForRewrite) {
                     worldChunkComponent.setFlag(ChunkFlag.NEEDS_FORMAT_REWRITE, true);
                  }

                  HeightmapColumn hm = holder.getComponent(HeightmapColumn.getComponentType());
                  if (hm != null) {
                     IHeightmap map = hm.getHeightmap();
                     // The skeleton is scanned only for a tree heightmap that has none yet. The
                     // scan's completeness flag is passed through.
                     if (map instanceof TreeHeightmap treeMap && !treeMap.isSkeletonLoaded()) {
                        RocksDbChunkStorageProvider.SkeletonScan scan = RocksDbChunkStorageProvider.scanHeightmapSkeleton(
                           this.db.db, this.db.heightmapInternalColumn, chunkX, chunkZ
                        );
                        treeMap.loadSkeleton(scan.internals(), false, scan.complete());
                     }
                  }

                  // deserializeStats measures from readEnd, so it includes the heightmap skeleton
                  // scan as well as BSON decoding.
                  long deserializeEnd = System.nanoTime();
                  this.deserializeStats.record(deserializeEnd - readEnd, totalBytes);
                  return holder;
               })
            );
      }

      @Nonnull
      @Override
      public LongList getIndexes() throws IOException {
         return RocksDbChunkStorageProvider.chunkIndexesFromColumn(this.db);
      }

      @Override
      public void forEachSection(@Nonnull TriIntConsumer consumer) {
         RocksDbChunkStorageProvider.forEachSectionKey(this.db, consumer);
      }

      @Override
      public void forEachSectionY(int sectionX, int sectionZ, @Nonnull IntConsumer consumer) {
         RocksDbChunkStorageProvider.forEachSectionKeyY(this.db, sectionX, sectionZ, consumer);
      }

      @Override
      public long getUnreadableRowCount() {
         return this.unreadableRowCount.get();
      }

      @Override
      public void close() throws IOException {
      }

      @Nonnull
      @Override
      public MetricResults toMetricResults() {
         return METRICS_REGISTRY.toMetricResults(this);
      }

      @Override
      public CompletableFuture<Holder<ChunkStore>> loadSectionHolder(int sectionX, int sectionY, int sectionZ) {
         return this.db
            .supplyIo(
               SneakyThrow.<Holder<ChunkStore>, Throwable>sneakySupplier(() -> {
                  RocksDbChunkStorageProvider.Scratch s = RocksDbChunkStorageProvider.SCRATCH.get();
                  // Row 0 holds the section value; row 1 is read only when the legacy entity section column exists.
                  MemorySegment legacyColumn = this.db.entitySectionColumn;
                  // Row 0 reads the section column and row 1 the legacy column, using the same
                  // key.
                  int n = legacyColumn == null ? 1 : 2;
                  s.ensureArrays(n);
                  // Each section key is 12 bytes. With n = 2 this is 24 bytes, and row 1's key
                  // starts at offset 12.
                  MemorySegment keys = s.keys(n * 12);

                  for (int i = 0; i < n; i++) {
                     RocksDbChunkStorageProvider.putSectionKey(keys, i * 12L, sectionX, sectionY, sectionZ);
                     s.cfPtrs.setAtIndex(RocksDbNative.C_POINTER, i, i == 0 ? this.db.sectionColumn : legacyColumn);
                     s.keyPtrs.setAtIndex(RocksDbNative.C_POINTER, i, keys.asSlice((long)i * 12L, 12L));
                     RocksDbChunkStorageProvider.setKeyLen(s, i, 12L);
                  }

                  long readNanos = 0L;
                  long deserializeNanos = 0L;
                  long readStart = System.nanoTime();

                  try {
                     RocksDbChunkStorageProvider.multiGet(this.db.db, this.db.readOptions, s, n);
                  } catch (RocksDbChunkStorageProvider.RocksDbException e) {
                     this.loadFailureCount.getAndIncrement();
                     throw e;
                  }

                  readNanos += System.nanoTime() - readStart;
                  List<UUID> legacyMembers = null;

                  Holder<ChunkStore> holder;
                  int dataByteLen;
                  try {
                     this.loadCount.getAndIncrement();
                     // On a miss, readStats is recorded here with 0 bytes. A hit is recorded once,
                     // at the end of the method.
                     if (s.valuePtrs.getAtIndex(RocksDbNative.C_POINTER, 0L).equals(MemorySegment.NULL)) {
                        this.loadMissCount.getAndIncrement();
                        this.readStats.record(readNanos, 0L);
                        return null;
                     }

                     this.loadHitCount.getAndIncrement();
                     dataByteLen = (int)RocksDbChunkStorageProvider.valueLen(s, 0);
                     long deserializeStart = System.nanoTime();
                     BsonDocument document = BsonUtil.readFromBuffer(RocksDbChunkStorageProvider.valueBuffer(s, 0));
                     holder = ChunkStore.REGISTRY.deserialize(document);
                     if (holder == null) {
                        RocksDbChunkStorageProvider.LOGGER.at(Level.WARNING).log("Skipping section (%d, %d, %d): section payload failed to deserialize", sectionX, sectionY, sectionZ);
                        return null;
                     }

                     // The ChunkSection coordinates come from the requested key, not from the
                     // payload.
                     holder.putComponent(ChunkSection.getComponentType(), new ChunkSection(null, sectionX, sectionY, sectionZ, false));
                     deserializeNanos += System.nanoTime() - deserializeStart;
                     // Row 1 exists only when n is 2. Otherwise NULL skips the legacy decode.
                     MemorySegment legacyRow = n == 2 ? s.valuePtrs.getAtIndex(RocksDbNative.C_POINTER, 1L) : MemorySegment.NULL;
                     if (!legacyRow.equals(MemorySegment.NULL)) {
                        long legacyLen = RocksDbChunkStorageProvider.valueLen(s, 1);
                        // The legacy list is decoded inside the try because its native buffer is
                        // freed in the finally below. Its time falls outside deserializeNanos.
                        legacyMembers = RocksDbChunkStorageProvider.decodeLegacyEntityList(
                           legacyRow.reinterpret(legacyLen), legacyLen, sectionX, sectionY, sectionZ
                        );
                     }
                  } finally {
                     RocksDbChunkStorageProvider.freeValues(s, n);
                  }

                  this.totalBytesLoaded.getAndAdd((long)dataByteLen);
                  // Member list in the current format.
                  long membersStart = System.nanoTime();
                  // Time spent reading the current member list is counted in readNanos.
                  List<UUID> members = this.readEntityMembers(sectionX, sectionY, sectionZ);
                  readNanos += System.nanoTime() - membersStart;
                  // A section can carry members in both formats at once; serve the duplicate-free union.
                  List<UUID> entityIds = mergeMembers(members, legacyMembers);
                  ObjectArrayList<Holder<EntityStore>> entityHolders = new ObjectArrayList<>(entityIds.size());
                  List<UUID> missing = null;
                  if (!entityIds.isEmpty()) {
                     RocksDbChunkStorageProvider.EntityMemberRow lazyRow = new RocksDbChunkStorageProvider.EntityMemberRow(
                        this.db, sectionX, sectionY, sectionZ
                     );
                     // Batch-read every member body. A null value is a member without a body, handled below.
                     s.ensureArrays(entityIds.size());
                     // Each key is 16 bytes: the most significant bits, then the least significant
                     // bits. With 3 members this is 48 bytes, and the third key starts at offset
                     // 32.
                     MemorySegment entityKeys = s.keys(entityIds.size() * 16);

                     for (int i = 0; i < entityIds.size(); i++) {
                        long keyOffset = (long)i * 16L;
                        RocksDbChunkStorageProvider.putUuidKey(
                           entityKeys,
                           keyOffset,
                           entityIds.get(i).getMostSignificantBits(),
                           entityIds.get(i).getLeastSignificantBits()
                        );
                        s.cfPtrs.setAtIndex(RocksDbNative.C_POINTER, i, this.db.entityColumn);
                        s.keyPtrs.setAtIndex(RocksDbNative.C_POINTER, i, entityKeys.asSlice(keyOffset, 16L));
                        RocksDbChunkStorageProvider.setKeyLen(s, i, 16L);
                     }

                     membersStart = System.nanoTime();
                     // A failure of this batch propagates without incrementing loadFailureCount.
                     // multiGet has already released every row buffer, and the scratch arrays were
                     // emptied at the earlier freeValues.
                     RocksDbChunkStorageProvider.multiGet(this.db.db, this.db.readOptions, s, entityIds.size());
                     readNanos += System.nanoTime() - membersStart;

                     try {
                        long deserializeStart = System.nanoTime();
                        long entityBytes = 0L;

                        for (int i = 0; i < entityIds.size(); i++) {
                           UUID uuid = entityIds.get(i);
                           // A member with no body row is collected for tombstoning below.
                           if (s.valuePtrs.getAtIndex(RocksDbNative.C_POINTER, i).equals(MemorySegment.NULL)) {
                              if (missing == null) {
                                 missing = new ObjectArrayList<>();
                              }

                              missing.add(uuid);
                           } else {
                              ByteBuffer entityBuffer = RocksDbChunkStorageProvider.valueBuffer(s, i);
                              // A null buffer here means the body exceeded the size cap. Such a
                              // member is neither loaded, tombstoned nor counted as unreadable.
                              if (entityBuffer != null) {
                                 entityBytes += RocksDbChunkStorageProvider.valueLen(s, i);

                                 // Decode failures are caught per entity, so one corrupt body
                                 // skips that entity instead of failing the whole section.
                                 try {
                                    BsonDocument document = BsonUtil.readFromBuffer(entityBuffer);
                                    if (document == null) {
                                       RocksDbChunkStorageProvider.LOGGER
                                          .at(Level.WARNING)
                                          .log(
                                             "Skipping corrupted entity %s at section (%d, %d, %d): empty body row",
                                             uuid,
                                             sectionX,
                                             sectionY,
                                             sectionZ
                                          );
                                       this.unreadableRowCount.getAndIncrement();
                                    } else {
                                       Holder<EntityStore> deserialized = EntityStore.REGISTRY.deserialize(document);
                                       if (deserialized != null) {
                                          TransformComponent transform = deserialized.getComponent(TransformComponent.getComponentType());
                                          if (transform != null) {
                                             // This seeds the last saved position and ties the
                                             // entity to its section row, which later saves of
                                             // this entity rely on.
                                             transform.seedLastSavedPosition();
                                             transform.setStorageState(lazyRow);
                                          }

                                          entityHolders.add(deserialized);
                                       } else {
                                          this.unreadableRowCount.getAndIncrement();
                                       }
                                    }
                                 } catch (Exception e) {
                                    RocksDbChunkStorageProvider.LOGGER
                                       .at(Level.WARNING)
                                       .withCause(e)
                                       .log("Skipping corrupted entity %s at section (%d, %d, %d): body failed to decode", uuid, sectionX, sectionY, sectionZ);
                                    this.unreadableRowCount.getAndIncrement();
                                 }
                              }
                           }
                        }

                        deserializeNanos += System.nanoTime() - deserializeStart;
                        // Entity body bytes are added to the section bytes, so both stats entries
                        // report the combined size.
                        dataByteLen += (int)entityBytes;
                        this.totalBytesLoaded.getAndAdd(entityBytes);
                     } finally {
                        RocksDbChunkStorageProvider.freeValues(s, entityIds.size());
                     }
                  }

                  EntitySection entitySectionComponent = new EntitySection(entityHolders, new ReferenceOpenHashSet());
                  // Tombstoning only happens on a writable store. A read-only store serves the
                  // found bodies and leaves the membership untouched.
                  if (missing != null && !this.db.readOnly) {
                     // Tombstone members whose body row is missing so the membership converges.
                     for (int i = 0; i < missing.size(); i++) {
                        entitySectionComponent.tombstoneMember(missing.get(i));
                     }
                  }

                  holder.putComponent(EntitySection.getComponentType(), entitySectionComponent);
                  // When embedded block components are reported, the section is marked for saving
                  // so it is written back in the current layout.
                  if (markEmbeddedBlockComponentsForRewrite(holder)) {
                     ChunkSection sectionComponent = holder.getComponent(ChunkSection.getComponentType());

                     assert sectionComponent != null;

                     sectionComponent.markNeedsSaving();
                  }

                  // Block component rows are loaded after the entity section is in place. Their
                  // time is excluded from the recorded stats.
                  this.loadBlockComponentRows(sectionX, sectionY, sectionZ, holder);
                  this.readStats.record(readNanos, dataByteLen);
                  this.deserializeStats.record(deserializeNanos, dataByteLen);
                  return holder;
               })
            );
      }

      /**
       * Unions the member list with the legacy member list, keeping the member list's order and dropping duplicates.
       * Returns the member list itself when there is no legacy member.
       */
      @Nonnull
      static List<UUID> mergeMembers(@Nonnull List<UUID> members, @Nullable List<UUID> legacy) {
         if (legacy != null && !legacy.isEmpty()) {
            // The linked set keeps the current members first and appends only legacy members that
            // are not already present.
            ObjectLinkedOpenHashSet<UUID> merged = new ObjectLinkedOpenHashSet<>(members.size() + legacy.size());
            merged.addAll(members);
            merged.addAll(legacy);
            return new ObjectArrayList<>(merged);
         } else {
            // This returns the caller's own list rather than a copy, so the result must be treated
            // as shared.
            return members;
         }
      }
   }

   public static class RocksDbException extends RuntimeException {
      public RocksDbException(@Nonnull String message) {
         super(message);
      }

      public RocksDbException(@Nonnull String message, @Nullable Throwable cause) {
         super(message, cause);
      }

      public boolean isNoSpace() {
         // Detection relies on the prefix of the RocksDB error text carried in the message.
         return this.getMessage().startsWith("IO error: No space left on device");
      }
   }
}
