package com.hypixel.hytale.server.core.universe.world.storage.provider;

import static com.hypixel.hytale.server.core.util.io.MemorySegmentUtil.INT_BE;
import static com.hypixel.hytale.server.core.util.io.MemorySegmentUtil.LONG_BE;
import static com.hypixel.hytale.server.core.util.io.MemorySegmentUtil.SHORT_BE;
import static java.lang.foreign.ValueLayout.JAVA_BYTE;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.function.consumer.TriIntConsumer;
import com.hypixel.hytale.lib.rocksdb.RocksDbNative;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.logger.sentry.SkipSentryException;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.metrics.BucketedOpStats;
import com.hypixel.hytale.metrics.MetricProvider;
import com.hypixel.hytale.metrics.MetricResults;
import com.hypixel.hytale.metrics.MetricsRegistry;
import com.hypixel.hytale.server.core.entity.Dirty;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockComponentChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.ChunkColumn;
import com.hypixel.hytale.server.core.universe.world.chunk.ChunkFlag;
import com.hypixel.hytale.server.core.universe.world.chunk.EntityChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.environment.EnvironmentChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.heightmap.HeightmapColumn;
import com.hypixel.hytale.server.core.universe.world.chunk.heightmap.IHeightmap;
import com.hypixel.hytale.server.core.universe.world.chunk.heightmap.TreeHeightmap;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockComponentSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.ChunkSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.EntitySection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkGrid;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.universe.world.storage.IChunkLoader;
import com.hypixel.hytale.server.core.universe.world.storage.IChunkSaver;
import com.hypixel.hytale.server.core.universe.world.storage.component.ChunkSavingSystems;
import com.hypixel.hytale.server.core.util.BsonUtil;
import com.hypixel.hytale.server.core.util.concurrent.ThreadUtil;
import com.hypixel.hytale.server.core.util.io.FileUtil;
import com.hypixel.hytale.server.core.util.io.MemorySegmentUtil;
import com.hypixel.hytale.sneakythrow.SneakyThrow;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectLinkedOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;
import it.unimi.dsi.fastutil.objects.ReferenceArrayList;
import it.unimi.dsi.fastutil.objects.ReferenceOpenHashSet;
import it.unimi.dsi.fastutil.shorts.Short2ObjectMap;
import it.unimi.dsi.fastutil.shorts.ShortArrayList;
import it.unimi.dsi.fastutil.shorts.ShortIterator;
import it.unimi.dsi.fastutil.shorts.ShortOpenHashSet;
import it.unimi.dsi.fastutil.shorts.ShortSet;

import java.io.IOException;
import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Supplier;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;
import org.bson.io.BasicOutputBuffer;
import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

/**
 * The codec builds the provider with no fields, so all per-world state lives in the
 * RocksDbResource returned by initialize or open, which every provider method takes as an
 * argument.
 */
public class RocksDbChunkStorageProvider implements IChunkStorageProvider<RocksDbChunkStorageProvider.RocksDbResource> {
   @Nonnull
   private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
   public static final String ID = "RocksDb";
   @Nonnull
   public static final BuilderCodec<RocksDbChunkStorageProvider> CODEC = BuilderCodec.builder(RocksDbChunkStorageProvider.class, RocksDbChunkStorageProvider::new)
      .build();

   /**
    * The column families, by index below. The legacy entity_sections family is last: it is opened only when the
    * database already has it, and it is never created.
    */
   private static final String[] COLUMN_NAMES = {
      "default", "chunks", "sections", "entity_members", "entities", "block_components", "heightmap_nodes", "heightmap_internals", "entity_sections"
   };
   /**
    * Indexes into COLUMN_NAMES; open maps each one to a slot in the native handle array, or to -1
    * when that family is not opened.
    */
   private static final int DEFAULT = 0;
   private static final int CHUNKS = 1;
   private static final int SECTIONS = 2;
   private static final int ENTITY_MEMBERS = 3;
   private static final int ENTITIES = 4;
   private static final int BLOCK_COMPONENTS = 5;
   private static final int HEIGHTMAP_NODES = 6;
   private static final int HEIGHTMAP_INTERNALS = 7;
   /**
    * Also the number of families open expects: indexes 0 to 7 are required, so fewer than 8 opened
    * non-legacy families produces the missing-families warning.
    */
   private static final int LEGACY_ENTITY_SECTIONS = 8;
   /**
    * One LRU block cache of this size is shared by every family of a database and destroyed when
    * the database closes.
    */
   private static final long BLOCK_CACHE_BYTES = 64L * 1024L * 1024L;
   /**
    * Blob cache for the blob-enabled families of a writable database; a read-only open uses
    * MemorySegment.NULL instead.
    */
   private static final long BLOB_CACHE_BYTES = 32L * 1024L * 1024L;
   /**
    * Budgets passed to optimizeLevelStyleCompaction: the large one for chunks, sections and
    * entities, the small one for every other non-default family.
    */
   private static final long LARGE_COLUMN_BUDGET_BYTES = 64L * 1024L * 1024L;
   private static final long SMALL_COLUMN_BUDGET_BYTES = 16L * 1024L * 1024L;

   /**
    * The blob settings are read once, when the class initializes, from system properties; a
    * property set after that has no effect on databases opened later in the same process.
    */
   private static final double BLOB_GC_AGE_CUTOFF = parseDoubleProperty("hytale.rocksdb.blob_gc_age_cutoff", 0.25);

   private static final double BLOB_GC_FORCE_THRESHOLD = parseDoubleProperty("hytale.rocksdb.blob_gc_force_threshold", 0.75);

   private static final long BLOB_COMPACTION_READAHEAD_BYTES = parseLongProperty("hytale.rocksdb.blob_compaction_readahead_size", 2048L * 1024L);

   /**
    * Passed to the native min-blob-size option of the blob-enabled families, so values below this
    * size stay in the table files rather than in blob files.
    */
   private static final long MIN_BLOB_SIZE_BYTES = parseLongProperty("hytale.rocksdb.min_blob_size", 4096L);

   // An unset or malformed property gives the default.
   private static double parseDoubleProperty(@Nonnull String name, double fallback) {
      try {
         String value = System.getProperty(name);
         return value == null ? fallback : Double.parseDouble(value.trim());
      } catch (NumberFormatException e) {
         LOGGER.at(Level.WARNING).log("Ignoring malformed system property %s", name);
         return fallback;
      }
   }

   /**
    * Long counterpart of parseDoubleProperty: the value is trimmed, a missing property gives the
    * fallback silently and a NumberFormatException gives it with a warning naming the property.
    */
   private static long parseLongProperty(@Nonnull String name, long fallback) {
      try {
         String value = System.getProperty(name);
         return value == null ? fallback : Long.parseLong(value.trim());
      } catch (NumberFormatException e) {
         LOGGER.at(Level.WARNING).log("Ignoring malformed system property %s", name);
         return fallback;
      }
   }

   /**
    * Builds the options of one non-default family: block-based tables on the shared block cache
    * with a full Bloom filter, level compaction tuned to levelCompactionBudgetBytes, one
    * compression code on every level, and a fixed prefix extractor of prefixLength bytes. The
    * caller owns the returned options; open destroys them right after the database opens. Because
    * of the prefix extractor, scans that must cross prefixes turn on total-order seek, as
    * forEachKey, scanHeightmapSkeleton and deleteColumnEntities do.
    */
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
      // The table options are released as soon as they are installed; only the returned options
      // object is kept.
      RocksDbNative.blockBasedOptionsDestroy(tableOptions);
      RocksDbNative.optionsSetCompactionStyle(options, 0);
      RocksDbNative.optionsOptimizeLevelStyleCompaction(options, levelCompactionBudgetBytes);
      // Called after optimizeLevelStyleCompaction, so the per-level compression left in options is
      // this one whatever the optimizer set.
      setCompressionOnEveryLevel(options, 7);
      RocksDbNative.optionsSetLevelCompactionDynamicLevelBytes(options, true);
      RocksDbNative.optionsSetCompactionPri(options, 3);
      // Keys longer than the prefix share it with every other key of the same chunk, section or
      // entity, which is what prefix seeks and the Bloom filter work on.
      RocksDbNative.optionsSetPrefixExtractor(options, RocksDbNative.slicetransformCreateFixedPrefix(prefixLength));
      // Only the chunk, section and entity families pass true here, according to columnOptions.
      if (blobFiles) {
         RocksDbNative.optionsSetEnableBlobFiles(options, true);
         RocksDbNative.optionsSetEnableBlobGc(options, true);
         RocksDbNative.optionsSetBlobCompactionReadaheadSize(options, BLOB_COMPACTION_READAHEAD_BYTES);
         RocksDbNative.optionsSetMinBlobSize(options, MIN_BLOB_SIZE_BYTES);
         RocksDbNative.optionsSetBlobGcAgeCutoff(options, BLOB_GC_AGE_CUTOFF);
         RocksDbNative.optionsSetBlobGcForceThreshold(options, BLOB_GC_FORCE_THRESHOLD);
         RocksDbNative.optionsSetBlobCompressionType(options, 7);
         // A read-only open passes MemorySegment.NULL, so those families then read blobs without a
         // blob cache.
         if (!blobCache.equals(MemorySegment.NULL)) {
            RocksDbNative.optionsSetBlobCache(options, blobCache);
         }
      }

      return options;
   }

   /**
    * Fills an int array, one entry per level as counted by the options at call time, with the same
    * compression code and installs it; the array lives in a confined arena that is freed when the
    * method returns.
    */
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

   /**
    * Options for the default family: only the shared block cache, no prefix extractor, compression
    * or blob settings. No row is ever written to it here; it serves as the fallback handle for
    * families a read-only database lacks.
    */
   @Nonnull
   private static MemorySegment buildDefaultColumnOptions(@Nonnull MemorySegment blockCache) {
      MemorySegment tableOptions = RocksDbNative.blockBasedOptionsCreate();
      RocksDbNative.blockBasedOptionsSetBlockCache(tableOptions, blockCache);
      MemorySegment options = RocksDbNative.optionsCreate();
      RocksDbNative.optionsSetBlockBasedTableFactory(options, tableOptions);
      RocksDbNative.blockBasedOptionsDestroy(tableOptions);
      return options;
   }

   /**
    * Unchecked error for every native failure; close and Saver.flush rewrap it as IOException for
    * their callers.
    */
   public static class RocksDbException extends RuntimeException {
      public RocksDbException(@Nonnull String message) {
         super(message);
      }

      public RocksDbException(@Nonnull String message, @Nullable Throwable cause) {
         super(message, cause);
      }

      /**
       * Works on the raw native message, so it is true only for exceptions built straight from a
       * native error, as checkError and checkWriteError build them; open's prefixed messages never
       * match.
       */
      public boolean isNoSpace() {
         return this.getMessage().startsWith("IO error: No space left on device");
      }
   }

   /**
    * Turns a native error into RocksDbException. Unlike RocksDbResource.checkWriteError it never
    * notifies onStopped, so it is the check used for iterator errors, reads and background-work
    * calls.
    */
   static void checkError(@Nonnull MemorySegment errPtr) {
      String error = RocksDbNative.consumeError(errPtr);
      if (error != null) {
         throw new RocksDbException(error);
      }
   }

   /**
    * Flushes the memtables of the seven data families in one native call and waits, since open
    * creates flushOptions with wait set. The default and legacy families are not flushed. Errors
    * go through checkWriteError, so a corruption or IO error here also stops a live storage.
    */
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
         // The family handles are copied into a native pointer array for the call; the confined
         // arena frees it once the flush returns.
         MemorySegment columnArray = arena.allocate(RocksDbNative.C_POINTER, columns.length);

         for (int i = 0; i < columns.length; i++) {
            columnArray.setAtIndex(RocksDbNative.C_POINTER, i, columns[i]);
         }

         MemorySegment errPtr = arena.allocate(RocksDbNative.C_POINTER);
         // Cleared explicitly so a stale pointer in the slot is never read back as an error
         // message.
         errPtr.set(RocksDbNative.C_POINTER, 0L, MemorySegment.NULL);
         RocksDbNative.flushCfs(resource.db, resource.flushOptions, columnArray, columns.length, errPtr);
         resource.checkWriteError(errPtr);
      }
   }

   /**
    * Undoes a failed open. db is null until the native open succeeds, and only then are there
    * handleCount family handles to destroy before closing it. The per-family options are already
    * gone, destroyed in open's finally block, so only the database options and the caches remain
    * to free.
    */
   private static void releaseOpenResources(
      @Nullable MemorySegment db,
      @Nonnull MemorySegment handlesOut,
      int handleCount,
      @Nonnull MemorySegment dbOptions,
      @Nonnull MemorySegment blockCache,
      @Nonnull MemorySegment blobCache
   ) {
      if (db != null) {
         for (int i = 0; i < handleCount; i++) {
            RocksDbNative.columnFamilyHandleDestroy(handlesOut.getAtIndex(RocksDbNative.C_POINTER, i));
         }

         RocksDbNative.close(db);
      }

      RocksDbNative.optionsDestroy(dbOptions);
      RocksDbNative.cacheDestroy(blockCache);
      // A read-only open has a NULL blob cache, which has nothing to destroy.
      if (!blobCache.equals(MemorySegment.NULL)) {
         RocksDbNative.cacheDestroy(blobCache);
      }
   }

   /**
    * Returns the handle opened for family index, or fallback when openSlot marks it -1. Example: a
    * read-only database holding only default and chunks has openSlot {0, 1, -1, ...}, so the
    * section handle is the default handle and section reads find nothing there.
    */
   @Nonnull
   private static MemorySegment columnHandle(@Nonnull MemorySegment handlesOut, @Nonnull int[] openSlot, int index, @Nonnull MemorySegment fallback) {
      return openSlot[index] < 0 ? fallback : handlesOut.getAtIndex(RocksDbNative.C_POINTER, openSlot[index]);
   }

   /**
    * Collects, in COLUMN_NAMES order, the names among the first count families whose slot is -1,
    * formatted by the list's toString, e.g. [entities, block_components].
    */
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

   /**
    * Reads the family names stored in an existing database. The native call returns an array of
    * length C string pointers; each entry is widened to an unbounded size so getString can read up
    * to its terminating NUL. The native list is released in finally even if reading a name throws.
    * A native error is thrown as RocksDbException, which open's catch answers by releasing what it
    * created.
    */
   @Nonnull
   private static Set<String> listColumnFamilyNames(@Nonnull Arena arena, @Nonnull MemorySegment options, @Nonnull MemorySegment dbPath) {
      MemorySegment lenOut = arena.allocate(RocksDbNative.C_SIZE_T);
      MemorySegment errPtr = arena.allocate(RocksDbNative.C_POINTER);
      errPtr.set(RocksDbNative.C_POINTER, 0L, MemorySegment.NULL);
      MemorySegment list = RocksDbNative.listColumnFamilies(options, dbPath, lenOut, errPtr);
      String error = RocksDbNative.consumeError(errPtr);
      if (error != null) {
         throw new RocksDbException("Failed to list RocksDB column families: " + error);
      } else {
         long length = RocksDbNative.getSizeT(lenOut, 0L);
         HashSet<String> names = new HashSet<>();

         try {
            // The returned pointer has zero size on the Java side, so it is reinterpreted to
            // length pointers before it is indexed.
            MemorySegment entries = list.reinterpret(length * RocksDbNative.C_POINTER.byteSize());

            for (long i = 0L; i < length; i++) {
               names.add(entries.getAtIndex(RocksDbNative.C_POINTER, i).reinterpret(Long.MAX_VALUE).getString(0L));
            }
         } finally {
            RocksDbNative.listColumnFamiliesDestroy(list, length);
         }

         return names;
      }
   }

   /**
    * True when a fresh iterator over column has no first entry; open uses it to decide whether the
    * legacy family still needs reading.
    */
   private static boolean isColumnEmpty(@Nonnull MemorySegment db, @Nonnull MemorySegment column) {
      MemorySegment readOptions = RocksDbNative.readoptionsCreate();

      boolean z;
      try {
         MemorySegment iter = RocksDbNative.createIteratorCf(db, readOptions, column);

         try {
            RocksDbNative.iterSeekToFirst(iter);
            z = !RocksDbNative.iterValid(iter);
         } finally {
            RocksDbNative.iterDestroy(iter);
         }
      } finally {
         RocksDbNative.readoptionsDestroy(readOptions);
      }

      return z;
   }

   /**
    * Options of one column family. Keys start with the 8-byte column key; the families that are iterated one section
    * at a time without a total-order seek use the 12-byte section key as their prefix, entities their 16-byte UUID.
    * Chunk, section and entity rows are the large values, kept in blob files.
    */
   @Nonnull
   private static MemorySegment columnOptions(int column, @Nonnull MemorySegment blockCache, @Nonnull MemorySegment blobCache) {
      // The heightmap node and internal families fall to the default branch: small budget, 8-byte
      // prefix, no blob files.
      return switch (column) {
         case DEFAULT -> buildDefaultColumnOptions(blockCache);
         case CHUNKS, SECTIONS -> buildColumnOptions(blockCache, blobCache, LARGE_COLUMN_BUDGET_BYTES, 8, true);
         case ENTITIES -> buildColumnOptions(blockCache, blobCache, LARGE_COLUMN_BUDGET_BYTES, 16, true);
         case ENTITY_MEMBERS, BLOCK_COMPONENTS, LEGACY_ENTITY_SECTIONS -> buildColumnOptions(blockCache, blobCache, SMALL_COLUMN_BUDGET_BYTES, 12, false);
         default -> buildColumnOptions(blockCache, blobCache, SMALL_COLUMN_BUDGET_BYTES, 8, false);
      };
   }

   /**
    * Opens the database at {@code path} with all its column families. A writable database is created, with any
    * family it lacks; a read-only one opens the families it has, and a missing one reads as the empty default family.
    * The resource owns {@code ioExecutor} and shuts it down on close; a database opened without one (a recovery
    * source) is read directly by its caller.
    */
   @Nonnull
   static RocksDbResource open(@Nonnull Path path, boolean readOnly, @Nullable ExecutorService ioExecutor) throws IOException {
      // A read-only open never creates anything on disk.
      if (!readOnly) {
         Files.createDirectories(path);
      }

      MemorySegment blockCache = RocksDbNative.cacheCreateLru(BLOCK_CACHE_BYTES);
      // A recovery source reads each row once, so it gets no blob cache.
      MemorySegment blobCache = readOnly ? MemorySegment.NULL : RocksDbNative.cacheCreateLru(BLOB_CACHE_BYTES);
      MemorySegment dbOptions = RocksDbNative.optionsCreate();
      // Both create flags follow !readOnly, so a recovery source never creates the database or any
      // of its families.
      RocksDbNative.optionsSetCreateIfMissing(dbOptions, !readOnly);
      RocksDbNative.optionsSetCreateMissingColumnFamilies(dbOptions, !readOnly);
      // A recovery source opens even with damaged table files; reads that reach them fail on their own.
      RocksDbNative.optionsSetParanoidChecks(dbOptions, !readOnly);
      // Statistics are enabled only by a boolean system property, read at each open; the flag is
      // stored in the resource so the Saver's DbStatistics metric knows whether there is anything
      // to read.
      boolean statistics = Boolean.getBoolean("hytale.rocksdb.statistics");
      if (statistics) {
         RocksDbNative.optionsEnableStatistics(dbOptions);
      }

      // db stays null until the native open returns a handle, which tells releaseOpenResources
      // whether handles exist; count tracks how many family slots are filled.
      MemorySegment db = null;
      int count = 0;

      try (Arena arena = Arena.ofConfined()) {
         MemorySegment dbPath = arena.allocateFrom(path.toString());
         // Receives one handle per opened family, in slot order.
         MemorySegment handlesOut = arena.allocate(RocksDbNative.C_POINTER, COLUMN_NAMES.length);

         try {
            // A directory without a CURRENT file is treated as a new database with no existing
            // families to list.
            Set<String> existing = Files.exists(path.resolve("CURRENT")) ? listColumnFamilyNames(arena, dbOptions, dbPath) : Set.of();
            int[] openSlot = new int[COLUMN_NAMES.length];
            MemorySegment names = arena.allocate(RocksDbNative.C_POINTER, COLUMN_NAMES.length);
            MemorySegment familyOptions = arena.allocate(RocksDbNative.C_POINTER, COLUMN_NAMES.length);

            for (int i = 0; i < COLUMN_NAMES.length; i++) {
               // Worked cases: a new writable database opens every family but entity_sections, so
               // count is 8; a writable one that still has entity_sections opens all nine; a
               // read-only one opens only default plus the families already present.
               boolean opens = i == DEFAULT || existing.contains(COLUMN_NAMES[i]) || !readOnly && i != LEGACY_ENTITY_SECTIONS;
               // openSlot[i] is the position of family i in names, familyOptions and handlesOut,
               // or -1 when it is not opened.
               openSlot[i] = opens ? count : -1;
               if (opens) {
                  names.setAtIndex(RocksDbNative.C_POINTER, count, arena.allocateFrom(COLUMN_NAMES[i]));
                  familyOptions.setAtIndex(RocksDbNative.C_POINTER, count, columnOptions(i, blockCache, blobCache));
                  count++;
               }
            }

            MemorySegment errPtr = arena.allocate(RocksDbNative.C_POINTER);
            MemorySegment handle;
            try {
               handle = readOnly
                  ? RocksDbNative.openForReadOnlyColumnFamilies(dbOptions, dbPath, count, names, familyOptions, handlesOut, false, errPtr)
                  : RocksDbNative.openColumnFamilies(dbOptions, dbPath, count, names, familyOptions, handlesOut, errPtr);
            } finally {
               // The database keeps its own copy of each family's options.
               for (int i = 0; i < count; i++) {
                  RocksDbNative.optionsDestroy(familyOptions.getAtIndex(RocksDbNative.C_POINTER, i));
               }
            }

            // By this point the finally block has already destroyed the family options, whether or
            // not the native open worked.
            String error = RocksDbNative.consumeError(errPtr);
            if (error != null) {
               throw new RocksDbException("Failed to open the RocksDB database at " + path + ": " + error);
            }

            // From here a failure also closes the database and its family handles through
            // releaseOpenResources.
            db = handle;
            RocksDbResource resource = new RocksDbResource();
            resource.db = db;
            resource.readOnly = readOnly;
            resource.options = dbOptions;
            resource.blockCache = blockCache;
            resource.blobCache = blobCache;
            resource.statisticsEnabled = statistics;
            // The default family is always opened, so its slot is never -1.
            resource.defaultColumn = handlesOut.getAtIndex(RocksDbNative.C_POINTER, openSlot[DEFAULT]);
            resource.chunkColumn = columnHandle(handlesOut, openSlot, CHUNKS, resource.defaultColumn);
            resource.sectionColumn = columnHandle(handlesOut, openSlot, SECTIONS, resource.defaultColumn);
            resource.entityMemberColumn = columnHandle(handlesOut, openSlot, ENTITY_MEMBERS, resource.defaultColumn);
            resource.entityColumn = columnHandle(handlesOut, openSlot, ENTITIES, resource.defaultColumn);
            resource.blockComponentColumn = columnHandle(handlesOut, openSlot, BLOCK_COMPONENTS, resource.defaultColumn);
            resource.heightmapNodeColumn = columnHandle(handlesOut, openSlot, HEIGHTMAP_NODES, resource.defaultColumn);
            resource.heightmapInternalColumn = columnHandle(handlesOut, openSlot, HEIGHTMAP_INTERNALS, resource.defaultColumn);
            // The legacy handle stays out of the resource unless it holds rows; loadSectionHolder
            // checks entitySectionColumn to decide whether to read a second row.
            if (openSlot[LEGACY_ENTITY_SECTIONS] >= 0) {
               MemorySegment legacy = handlesOut.getAtIndex(RocksDbNative.C_POINTER, openSlot[LEGACY_ENTITY_SECTIONS]);
               // An emptied legacy family is left unread, which spares every section load a second lookup.
               if (isColumnEmpty(db, legacy)) {
                  RocksDbNative.columnFamilyHandleDestroy(legacy);
               } else {
                  resource.entitySectionColumn = legacy;
               }
            }

            // Every family but the legacy one is expected.
            int opened = count - (openSlot[LEGACY_ENTITY_SECTIONS] >= 0 ? 1 : 0);
            // Example: a read-only database with default, chunks and sections has count 3 and no
            // legacy family, so opened is 3, below 8, and the warning lists the five other
            // families.
            if (opened < LEGACY_ENTITY_SECTIONS) {
               LOGGER.at(Level.WARNING)
                  .log("The RocksDB database at %s lacks the column families %s; they read as empty", path, missingNames(COLUMN_NAMES, openSlot, LEGACY_ENTITY_SECTIONS));
            }

            // Shared options for point reads and batch writes; scans create their own read options
            // so they can set bounds and total-order seek.
            resource.writeOptions = RocksDbNative.writeoptionsCreate();
            resource.readOptions = RocksDbNative.readoptionsCreate();
            resource.flushOptions = RocksDbNative.flushoptionsCreate();
            RocksDbNative.flushoptionsSetWait(resource.flushOptions, true);
            // May be null; closeInternal then skips draining and goes straight to flushing and
            // destroying.
            resource.ioExecutor = ioExecutor;
            return resource;
         } catch (RuntimeException | Error e) {
            releaseOpenResources(db, handlesOut, count, dbOptions, blockCache, blobCache);
            throw e;
         }
      }
   }

   /**
    * Opens the world's database in {@code <world>/db}; its IO runs on one thread, so writes land in the order they
    * were handed over. The first fatal write error is logged once, as the storage stops taking writes.
    */
   @Nonnull
   @Override
   public RocksDbResource initialize(@Nonnull Store<ChunkStore> store) throws IOException {
      World world = store.getExternalData().getWorld();
      // Created before open so it can be handed to the resource; if open throws, no resource owns
      // it yet, so it is shut down here.
      ExecutorService ioExecutor = Executors.newSingleThreadExecutor(ThreadUtil.daemon("RocksDB IO - " + world.getName()));
      RocksDbResource resource;
      try {
         resource = open(world.getSavePath().resolve("db"), false, ioExecutor);
      } catch (IOException | RuntimeException e) {
         ioExecutor.shutdownNow();
         throw e;
      }

      // Set only for a world's own database; a resource opened through open alone has no listener,
      // and checkWriteError then reports every write error as a plain exception.
      resource.onStopped = e -> world.getLogger().at(Level.SEVERE).withCause(e).log("The chunk storage of world %s stopped taking writes", world.getName());
      return resource;
   }

   @Nonnull
   @Override
   public RocksDbResource migrateFrom(@Nonnull Store<ChunkStore> store, @Nonnull IChunkStorageProvider<?> from, @Nonnull Runnable commit)
      throws ChunkStorageMigrationException {
      // The copy itself is done by ChunkStorageMigration, given this provider as the target
      // together with the commit callback.
      return ChunkStorageMigration.copy(store, from, this, commit);
   }

   /**
    * Closes first and removes the db directory only when the close finished; an abandoned teardown
    * leaves native handles alive over those files, so the directory is kept. A RocksDbException
    * from the final flush propagates from here unwrapped, unlike close, and then the directory is
    * not removed.
    */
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
    * Waits for an executor that is already shut down to finish its queued tasks: up to 30 s, then
    * shutdownNow and 30 s more, about 60 s at most. If interrupted it still forces shutdown and
    * waits once, ignoring a second interrupt, and restores the thread's interrupt flag before
    * returning. Returns whether the executor terminated.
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

   /**
    * Completes every future still in inFlightIo with one shared IOException. After shutdownNow,
    * tasks that never started are dropped without running, so their futures would otherwise never
    * complete; completing a future that is already done has no effect.
    */
   private static void failPendingIo(@Nonnull RocksDbResource resource) {
      // Copied first because each completion removes its future from the set through the callback
      // supplyIo registered.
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

   /**
    * Converts a RocksDbException from the final WAL sync or flush into IOException;
    * closeInternal's finally block has destroyed the native handles by then.
    */
   @Override
   public void close(@NonNullDecl RocksDbResource resource, @NonNullDecl Store<ChunkStore> store) throws IOException {
      try {
         closeInternal(resource);
      } catch (RocksDbChunkStorageProvider.RocksDbException e) {
         throw new IOException(e);
      }
   }

   /**
    * Skips null handles and handles that alias defaultColumn, which a read-only open uses for
    * missing families; the default handle itself is destroyed once, later in closeInternal.
    */
   private static void destroyColumn(@Nonnull RocksDbResource resource, @Nullable MemorySegment column) {
      if (column != null && !column.equals(resource.defaultColumn)) {
         RocksDbNative.columnFamilyHandleDestroy(column);
      }
   }

   /**
    * Tears down in a fixed order: stop accepting IO, drain the executor, fail leftover futures,
    * then, for a writable database, sync the WAL and flush every family, and finally destroy
    * handles, database, options and caches. Returns false, leaving everything alive, when the
    * executor does not terminate, because a task still running could use the native database. A
    * second call finds db null and returns true.
    */
   private static boolean closeInternal(@Nonnull RocksDbResource resource) {
      if (resource.db == null) {
         return true;
      } else {
         if (resource.ioExecutor != null) {
            // Issued before shutdown, so manual compactions are turned off while the queue drains.
            RocksDbNative.disableManualCompaction(resource.db);
            resource.ioExecutor.shutdown();
            boolean drained = drainIoExecutor(resource.ioExecutor);
            // Runs whether or not the drain succeeded, so no caller joining a future is left
            // waiting.
            failPendingIo(resource);
            if (!drained) {
               LOGGER.at(Level.WARNING)
                  .log(
                     "RocksDB I/O executor did not terminate; leaking native handles to avoid a use-after-free during teardown"
                  );
               return false;
            }
         }

         try (Arena arena = Arena.ofConfined()) {
            if (!resource.readOnly) {
               MemorySegment errPtr = arena.allocate(RocksDbNative.C_POINTER);
               errPtr.set(RocksDbNative.C_POINTER, 0L, MemorySegment.NULL);
               // The WAL is synced first, then the memtables are flushed, so written data is on
               // disk before the handles go away.
               RocksDbNative.flushWal(resource.db, true, errPtr);
               resource.checkWriteError(errPtr);
               flushAllColumns(resource);
            }
         } finally {
            // This block runs even when the sync or flush throws, so the exception reaches the
            // caller with the database already closed.
            destroyColumn(resource, resource.chunkColumn);
            destroyColumn(resource, resource.sectionColumn);
            destroyColumn(resource, resource.entityMemberColumn);
            destroyColumn(resource, resource.entitySectionColumn);
            destroyColumn(resource, resource.entityColumn);
            destroyColumn(resource, resource.blockComponentColumn);
            destroyColumn(resource, resource.heightmapNodeColumn);
            destroyColumn(resource, resource.heightmapInternalColumn);
            // Destroyed after destroyColumn skipped every alias of it, then nulled so a later pass
            // cannot destroy it again.
            if (resource.defaultColumn != null) {
               RocksDbNative.columnFamilyHandleDestroy(resource.defaultColumn);
               resource.defaultColumn = null;
            }

            // A null db marks the resource closed for any later closeInternal call.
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

            // A NULL blob cache is left as it is; only a real one is destroyed and cleared.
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
      // Writing needs a writable database; a read-only resource never gets a saver.
      if (resource.readOnly) {
         throw new IllegalStateException("RocksDB storage was opened read-only");
      } else {
         return new RocksDbChunkStorageProvider.Saver(resource);
      }
   }

   @Override
   public boolean hasStoredChunks(@Nonnull Path savePath) {
      // Only checks that a db directory exists, not that it holds a readable database.
      return Files.isDirectory(savePath.resolve("db"));
   }

   /**
    * Moves the world's db directory into recoveryPath as one atomic move, so the old data stays
    * there as a recovery source; nothing happens when the world has no db directory.
    */
   @Override
   public void beginRecovery(Path file, Path recoveryPath) throws IOException {
      Path db = file.resolve("db");
      if (Files.exists(db)) {
         FileUtil.atomicMove(db, recoveryPath.resolve("db"));
      }
   }

   /**
    * Undoes beginRecovery: a db directory created since then is deleted and the moved one is put
    * back. Without a moved directory it does nothing.
    */
   @Override
   public void revertRecovery(Path file, Path recoveryPath) throws IOException {
      Path moved = recoveryPath.resolve("db");
      if (Files.exists(moved)) {
         Path db = file.resolve("db");
         if (Files.exists(db)) {
            FileUtil.deleteDirectory(db);
         }

         FileUtil.atomicMove(moved, db);
      }
   }

   /**
    * A recovery loader is built only while the chunk store uses a saver of this provider and a
    * cubic loader; it reads the backup database under backupPath/db and also gets that saver's
    * live resource. Otherwise returns null.
    */
   @Nullable
   @Override
   public IChunkLoader getRecoveryLoader(@Nonnull Store<ChunkStore> store, Path backupPath) {
      ChunkStore chunkStore = store.getExternalData();
      return chunkStore.getSaver() instanceof RocksDbChunkStorageProvider.Saver saver
            && chunkStore.getLoader() instanceof IChunkLoader.Cubic loader
         ? new RocksDbRecoveryLoader(this, store, backupPath.resolve("db"), saver.db, loader)
         : null;
   }

   // Encodes chunk coordinates as an 8-byte big-endian key (x then z).
   private static byte[] toKey(int x, int z) {
      // Example: x = 1, z = -2 gives 00 00 00 01 FF FF FF FE; since keys compare as unsigned
      // bytes, negative coordinates sort after positive ones.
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
    * Reads x from the first four bytes of any key that begins with a chunk key; chunkKeyZ reads
    * the next four.
    */
   static int chunkKeyX(@Nonnull MemorySegment key) {
      return key.get(MemorySegmentUtil.INT_BE, 0L);
   }

   static int chunkKeyZ(@Nonnull MemorySegment key) {
      return key.get(MemorySegmentUtil.INT_BE, 4L);
   }

   /**
    * Section keys store y after x and z, at byte 8, so all sections of one chunk share the 8-byte
    * chunk key as a prefix.
    */
   static int sectionKeyY(@Nonnull MemorySegment key) {
      return key.get(MemorySegmentUtil.INT_BE, 8L);
   }

   /**
    * Collects the chunk index of every 8-byte key in the chunk family. It runs on the calling
    * thread, not on the IO executor, and an unreadable row that forEachKey pins down is still
    * reported as a chunk.
    */
   @Nonnull
   private static LongList chunkIndexesFromColumn(@Nonnull RocksDbChunkStorageProvider.RocksDbResource db) {
      LongArrayList result = new LongArrayList();
      forEachKey(db, db.chunkColumn, 8, "chunks", key -> result.add(ChunkUtil.indexChunk(chunkKeyX(key), chunkKeyZ(key))));
      return result;
   }

   /**
    * Visits each 12-byte section key as (x, y, z); the key stores x, z, y, so the consumer's
    * argument order differs from the key's.
    */
   private static void forEachSectionKey(@Nonnull RocksDbChunkStorageProvider.RocksDbResource db, @Nonnull TriIntConsumer consumer) {
      forEachKey(db, db.sectionColumn, 12, "sections", key -> consumer.accept(chunkKeyX(key), sectionKeyY(key), chunkKeyZ(key)));
   }

   // Iterates only the section keys whose 8-byte chunk prefix matches (x, z).
   static void forEachSectionKeyY(@Nonnull RocksDbChunkStorageProvider.RocksDbResource db, int x, int z, @Nonnull IntConsumer consumer) {
      // Example: x = 0, z = 1 gives from = 00000000 00000001 00000000 and to = 00000000 00000002
      // 00000000 as 12-byte numbers, so every y of that chunk lies in [from, to), ordered as
      // unsigned ints. For x = z = -1, to equals the whole key space and the scan runs unbounded.
      BigInteger from = new BigInteger(1, toKey(x, z)).shiftLeft(32);
      forEachKey(db, db.sectionColumn, 12, "sections", from, from.add(BigInteger.ONE.shiftLeft(32)), key -> consumer.accept(sectionKeyY(key)));
   }

   /**
    * Scans a family's whole key space: from zero to 2^(8 * keyBytes), which the ranged overload
    * treats as no upper bound.
    */
   static void forEachKey(
      @Nonnull RocksDbChunkStorageProvider.RocksDbResource db,
      @Nonnull MemorySegment column,
      int keyBytes,
      @Nonnull String columnName,
      @Nonnull Consumer<MemorySegment> consumer
   ) {
      forEachKey(db, column, keyBytes, columnName, BigInteger.ZERO, BigInteger.ONE.shiftLeft(8 * keyBytes), consumer);
   }

   /**
    * Length of the exclusive upper bound of one section's rows: the 12-byte section key followed
    * by 0xFF bytes, 29 bytes in all. Every key of at most 28 bytes with that section prefix, such
    * as a 14-byte block component key or a 28-byte member key, sorts below it, and every key with
    * a greater prefix sorts above it.
    */
   static final int SECTION_END_KEY_BYTES = Math.max(14, 28) + 1;

   // Longest key that may follow a column's chunk key, plus one byte for an exclusive range end.
   static final int COLUMN_RANGE_END_KEY_MAX_BYTES = Math.max(Math.max(14, 13), 28) + 1;

    /**
     * Visits the keys of length keyBytes in [from, to) in key order and carries on past damaged
     * data. Each pass opens a new iterator and seeks to from, or just past the last key seen; on
     * an iterator error it pins down one unreadable key with findUnreadableKey, passes it to the
     * consumer, bisects to the end of the failing span and resumes after that. Keys of other
     * lengths are logged and skipped but still move the resume point. It throws when no single
     * unreadable key can be found, or on reaching 1048576 unreadable rows.
     */
    static void forEachKey(
        @Nonnull RocksDbChunkStorageProvider.RocksDbResource db,
        @Nonnull MemorySegment column,
        int keyBytes,
        @Nonnull String columnName,
        @Nonnull BigInteger from,
        @Nonnull BigInteger to,
        @Nonnull Consumer<MemorySegment> consumer
    ) {
        MemorySegment readOptions = RocksDbNative.readoptionsCreate();

        try (Arena arena = Arena.ofConfined()) {
            // Total-order seek so iteration runs across prefixes even though the family has a
            // prefix extractor.
            RocksDbNative.readoptionsSetTotalOrderSeek(readOptions, true);
            // A to equal to the key space means no bound; a smaller to becomes an exclusive upper
            // bound of keyBytes bytes.
            boolean bounded = to.compareTo(BigInteger.ONE.shiftLeft(8 * keyBytes)) < 0;
            if (bounded) {
                MemorySegment upperBound = arena.allocateFrom(JAVA_BYTE, toFixedLengthKey(to, keyBytes));
                RocksDbNative.readoptionsSetIterateUpperBound(readOptions, upperBound, keyBytes);
            }

            MemorySegment keyLen = arena.allocate(RocksDbNative.C_SIZE_T);
            MemorySegment errPtr = arena.allocate(RocksDbNative.C_POINTER);
            MemorySegment seekBuffer = null;
            // last holds the most recent key seen, wrongly sized ones included, and lastLength its
            // length; the array is reused and only ever grown.
            byte[] last = null;
            int lastLength = 0;
            int unreadable = 0;

            while (true) {
                MemorySegment iter = RocksDbNative.createIteratorCf(db.db, readOptions, column);

                String error;
                try {
                    // First pass: seek to the first key when the range starts at zero, otherwise
                    // to from encoded in keyBytes bytes.
                    if (last == null && from.signum() == 0) {
                        RocksDbNative.iterSeekToFirst(iter);
                    } else if (last == null) {
                        RocksDbNative.iterSeek(iter, arena.allocateFrom(JAVA_BYTE, toFixedLengthKey(from, keyBytes)), keyBytes);
                    } else {
                        // The seek key needs lastLength + 1 bytes for the appended 00; the arena
                        // buffer is replaced only when too small, so repeated retries reuse it.
                        if (seekBuffer == null || seekBuffer.byteSize() <= lastLength) {
                            seekBuffer = arena.allocate(lastLength + 1L);
                        }

                        // The last key followed by one 00 byte is the smallest key strictly
                        // greater than it. Each retry resumes after the last row delivered, or
                        // after the end of the unreadable span just skipped.
                        MemorySegment.copy(last, 0, seekBuffer, JAVA_BYTE, 0L, lastLength);
                        seekBuffer.set(JAVA_BYTE, lastLength, (byte)0);
                        RocksDbNative.iterSeek(iter, seekBuffer, lastLength + 1L);
                    }

                    while (RocksDbNative.iterValid(iter)) {
                        // The key pointer is valid only until the iterator moves, so it is copied
                        // into last before iterNext.
                        MemorySegment keyPtr = RocksDbNative.iterKey(iter, keyLen);
                        int len = (int)RocksDbNative.getSizeT(keyLen, 0L);
                        MemorySegment key = keyPtr.reinterpret(len);
                        if (len == keyBytes) {
                            // The consumer gets a native view that is valid only during this call;
                            // a consumer that keeps keys must copy them.
                            consumer.accept(key);
                        } else {
                            LOGGER.at(Level.WARNING).log("Skipping corrupted key in %s column: %d bytes (expected %d)", columnName, len, keyBytes);
                        }

                        // Grown only when a longer key shows up, so the array can be longer than
                        // lastLength.
                        if (last == null || last.length < len) {
                            last = new byte[len];
                        }

                        MemorySegment.copy(key, JAVA_BYTE, 0L, last, 0, len);
                        lastLength = len;
                        RocksDbNative.iterNext(iter);
                    }

                    // Cleared before each check so an old pointer is never read as a new error.
                    errPtr.set(RocksDbNative.C_POINTER, 0L, MemorySegment.NULL);
                    RocksDbNative.iterGetError(iter, errPtr);
                    error = RocksDbNative.consumeError(errPtr);
                } finally {
                    RocksDbNative.iterDestroy(iter);
                }

                if (error == null) {
                    // The overflow summary is logged once, after a pass finishes without an error.
                    if (unreadable > 16) {
                        LOGGER.at(Level.WARNING)
                            .log("Found %d unreadable rows in %s column, the first %d are logged above", unreadable, columnName, 16);
                    }
                    break;
                }

                // Checked before searching again, so the scan ends with the current error once
                // 1048576 unreadable rows have been counted.
                if (unreadable == 1048576) {
                    throw new RocksDbChunkStorageProvider.RocksDbException(
                        "Gave up on the " + columnName + " column after " + unreadable + " unreadable rows: " + error
                    );
                }

                // null means the failure could not be tied to one key, and the raw iterator error
                // is thrown instead.
                byte[] unreadableKey = findUnreadableKey(db, column, keyBytes, last, lastLength, from, to);
                if (unreadableKey == null) {
                    throw new RocksDbChunkStorageProvider.RocksDbException(error);
                }

                // Every unreadable row is counted, but only the first 16 are logged one by one.
                if (++unreadable <= 16) {
                    LOGGER.at(Level.WARNING)
                        .log("Found an unreadable row in %s column at key %s: %s", columnName, HexFormat.of().formatHex(unreadableKey), error);
                }

                // The unreadable key is also passed to the consumer, as a heap segment.
                consumer.accept(MemorySegment.ofArray(unreadableKey));
                // A damaged table file fails every seek into its key range, so the scan resumes after the last key a
                // seek still fails from, instead of stepping through that range one key at a time.
                BigInteger failing = new BigInteger(1, unreadableKey);
                // Bisection invariant: a seek from failing fails and a seek from passing does not,
                // with to standing for the end of the range. It stops when passing is failing + 1.
                // Example: failing 0x10, to 0x40; middle 0x28 works so passing becomes 0x28;
                // middle 0x1C fails so failing becomes 0x1C; and so on until they are adjacent.
                BigInteger passing = to;
                while (passing.subtract(failing).compareTo(BigInteger.ONE) > 0) {
                    BigInteger middle = failing.add(passing).shiftRight(1);
                    // An unbounded scan probes without an upper bound, the same way the main
                    // iterator does.
                    if (seekFails(db, column, keyBytes, middle, bounded ? to : null)) {
                        failing = middle;
                    } else {
                        passing = middle;
                    }
                }
                // The damage reaches the end of the range, so nothing readable is left to visit.
                if (passing.equals(to)) {
                    break;
                }
                // Resuming after failing, the last key a seek still fails from, skips the whole
                // damaged span; the next seek starts at failing followed by a 00 byte.
                last = toFixedLengthKey(failing, keyBytes);
                lastLength = keyBytes;
            }
        } finally {
            RocksDbNative.readoptionsDestroy(readOptions);
        }
    }

    /**
     * Finds the key whose row makes a seek from the resume point fail. The resume point is from on
     * the first pass and one past after otherwise. It checks that a seek from there fails at all,
     * then bisects the iterator's upper bound: with failingBound the smallest bound that still
     * fails, failingBound - 1 is the first key whose inclusion breaks the seek, and a point read
     * must confirm it. Returns null when the last key had the wrong length, the resume point
     * reached to, the seek works, or the point read succeeds.
     */
    @Nullable
    private static byte[] findUnreadableKey(
        @Nonnull RocksDbChunkStorageProvider.RocksDbResource db,
        @Nonnull MemorySegment column,
        int keyBytes,
        @Nullable byte[] after,
        int afterLength,
        @Nonnull BigInteger from,
        @Nonnull BigInteger to
    ) {
        if (after != null && afterLength != keyBytes) {
            return null;
        }

        // One past the largest key; as a bound it is passed as null, since it has no keyBytes-long
        // encoding.
        BigInteger keySpace = BigInteger.ONE.shiftLeft(8 * keyBytes);
        // Resume point is the key just after the last one delivered or skipped, read as an
        // unsigned big-endian number. For example, a last key ending 00 FF resumes at the key ending 01 00.
        BigInteger seekFrom = after == null ? from : new BigInteger(1, Arrays.copyOf(after, keyBytes)).add(BigInteger.ONE);
        if (seekFrom.compareTo(to) >= 0
            || !seekFails(db, column, keyBytes, seekFrom, to.compareTo(keySpace) < 0 ? to : null)) {
            return null;
        }

        // Invariant: seeking from seekFrom works with passingBound as the upper bound and fails
        // with failingBound.
        BigInteger passingBound = seekFrom;
        BigInteger failingBound = to;

        // Bisect for the smallest upper bound at which seeking from seekFrom fails
        while (failingBound.subtract(passingBound).compareTo(BigInteger.ONE) > 0) {
            BigInteger middle = passingBound.add(failingBound).shiftRight(1);
            // Each probe seeks from the same start with middle as the upper bound; a smaller bound
            // lets the iterator see fewer keys.
            if (seekFails(db, column, keyBytes, seekFrom, middle)) {
                failingBound = middle;
            } else {
                passingBound = middle;
            }
        }

        // Example: passingBound 0x20 and failingBound 0x21 give key 0x20, the one key the failing
        // bound admits beyond the passing one.
        byte[] key = toFixedLengthKey(failingBound.subtract(BigInteger.ONE), keyBytes);
        // If that key reads fine the error cannot be tied to it, and the caller throws the
        // original error.
        return isUnreadable(db, column, key) ? key : null;
    }

    /**
     * True when a single seek from from, bounded by bound when non-null, ends invalid with an
     * iterator error. A seek that lands on a key, or ends invalid without an error because the
     * range ran out, does not count as failing. It builds its own read options, so the bound never
     * touches the shared ones.
     */
    private static boolean seekFails(
        @Nonnull RocksDbChunkStorageProvider.RocksDbResource db,
        @Nonnull MemorySegment column,
        int keyBytes,
        @Nonnull BigInteger from,
        @Nullable BigInteger bound
    ) {
        MemorySegment readOptions = RocksDbNative.readoptionsCreate();

        try (Arena arena = Arena.ofConfined()) {
            RocksDbNative.readoptionsSetTotalOrderSeek(readOptions, true);
            if (bound != null) {
                MemorySegment boundKey = arena.allocateFrom(JAVA_BYTE, toFixedLengthKey(bound, keyBytes));
                RocksDbNative.readoptionsSetIterateUpperBound(readOptions, boundKey, keyBytes);
            }

            MemorySegment target = arena.allocateFrom(JAVA_BYTE, toFixedLengthKey(from, keyBytes));
            MemorySegment iter = RocksDbNative.createIteratorCf(db.db, readOptions, column);

            try {
                RocksDbNative.iterSeek(iter, target, keyBytes);
                if (RocksDbNative.iterValid(iter)) {
                    return false;
                } else {
                    MemorySegment errPtr = arena.allocate(RocksDbNative.C_POINTER);
                    errPtr.set(RocksDbNative.C_POINTER, 0L, MemorySegment.NULL);
                    RocksDbNative.iterGetError(iter, errPtr);
                    return RocksDbNative.consumeError(errPtr) != null;
                }
            } finally {
                RocksDbNative.iterDestroy(iter);
            }
        } finally {
            RocksDbNative.readoptionsDestroy(readOptions);
        }
    }

    /**
     * Point-reads key with the shared read options and reports whether the read returned an error;
     * any value it returns is freed at once, since only the error matters.
     */
    private static boolean isUnreadable(
        @Nonnull RocksDbChunkStorageProvider.RocksDbResource db, @Nonnull MemorySegment column, @Nonnull byte[] key
    ) {
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment nativeKey = arena.allocateFrom(JAVA_BYTE, key);
            MemorySegment valueLength = arena.allocate(RocksDbNative.C_SIZE_T);
            MemorySegment errPtr = arena.allocate(RocksDbNative.C_POINTER);
            errPtr.set(RocksDbNative.C_POINTER, 0L, MemorySegment.NULL);
            MemorySegment value = RocksDbNative.getCf(db.db, db.readOptions, column, nativeKey, key.length, valueLength, errPtr);
            if (!value.equals(MemorySegment.NULL)) {
                RocksDbNative.free(value);
            }

            return RocksDbNative.consumeError(errPtr) != null;
        }
    }

    /**
     * Writes a non-negative BigInteger as exactly keyBytes big-endian bytes, right-aligned with
     * zero padding and keeping only the low keyBytes bytes when longer. Example: 255 in 2 bytes
     * gives 00 FF, the sign byte from toByteArray dropped; 65536 in 2 bytes gives 00 00.
     */
    @Nonnull
    private static byte[] toFixedLengthKey(@Nonnull BigInteger value, int keyBytes) {
        byte[] raw = value.toByteArray();
        byte[] key = new byte[keyBytes];
        int length = Math.min(raw.length, keyBytes);
        System.arraycopy(raw, raw.length - length, key, keyBytes - length, length);
        return key;
    }

    /**
     * The 8-byte chunk key, x then z, big-endian; it is the first 8 bytes of every key of the
     * chunk, section, member, block component and heightmap families.
     */
    static void putChunkKey(@Nonnull MemorySegment segment, long offset, int x, int z) {
        segment.set(INT_BE, offset, x);
        segment.set(INT_BE, offset + 4L, z);
    }

    /**
     * 12-byte section key in the order x, z, y, so the sections of one chunk lie next to each
     * other in key order.
     */
    static void putSectionKey(@Nonnull MemorySegment segment, long offset, int x, int y, int z) {
        segment.set(INT_BE, offset, x);
        segment.set(INT_BE, offset + 4L, z);
        segment.set(INT_BE, offset + 8L, y);
    }

    /**
     * 14-byte block component key: the section key followed by the block index as a 2-byte
     * big-endian short.
     */
    static void putBlockComponentKey(@Nonnull MemorySegment segment, long offset, int x, int y, int z, short index) {
        putSectionKey(segment, offset, x, y, z);
        segment.set(SHORT_BE, offset + 12L, index);
    }

    /**
     * 16-byte entity key, most then least significant UUID bits; the same 16 bytes end every
     * member key.
     */
    private static void putUuidKey(@Nonnull MemorySegment segment, long offset, long msb, long lsb) {
        segment.set(LONG_BE, offset, msb);
        segment.set(LONG_BE, offset + 8L, lsb);
    }

    /**
     * 28-byte member key: section key plus entity UUID, so the members of one section form one
     * contiguous run that readEntityMembers scans; member rows have an empty value.
     */
    static void putEntityMemberKey(@Nonnull MemorySegment segment, long offset, int x, int y, int z, @Nonnull UUID uuid) {
        putSectionKey(segment, offset, x, y, z);
        putUuidKey(segment, offset + 12L, uuid.getMostSignificantBits(), uuid.getLeastSignificantBits());
    }

   /**
    * Where an entity's membership row lives: the resource it was written to and its section. The
    * loader and EntityWrite.prepare store it as a TransformComponent storage state, so the saver
    * knows which member row to delete when the entity moves or is removed. Record equality
    * compares db with the resource's equals, which is identity here, plus the coordinates.
    */
   record EntityMemberRow(@Nonnull RocksDbChunkStorageProvider.RocksDbResource db, int x, int y, int z) {
   }

    /**
     * Accepts a storage state only when it is an EntityMemberRow of this very resource, compared
     * by identity; a state from another database, or any other object, gives null and so no member
     * delete.
     */
    @Nullable
    static RocksDbChunkStorageProvider.EntityMemberRow memberRowIn(
        @Nullable Object storageState, @Nonnull RocksDbChunkStorageProvider.RocksDbResource db
    ) {
        return storageState instanceof RocksDbChunkStorageProvider.EntityMemberRow row && row.db() == db ? row : null;
    }

    /**
     * Stages the move of one entity's member row in batch. An unchanged location stages nothing;
     * otherwise the previous row, if any, is deleted and the target row is put with an empty
     * value. key is rewritten for each step; the batch keeps its own copy of every key handed to
     * it, so one buffer serves both steps.
     */
    static void stageMembership(
        @Nonnull MemorySegment batch,
        @Nonnull MemorySegment column,
        @Nonnull MemorySegment key,
        @Nonnull MemorySegment emptyValue,
        @Nonnull UUID uuid,
        @Nullable RocksDbChunkStorageProvider.EntityMemberRow previous,
        @Nonnull RocksDbChunkStorageProvider.EntityMemberRow target
    ) {
        // Equal rows mean the same resource and the same section, so the stored row is already
        // right.
        if (target.equals(previous)) {
            return;
        }

        if (previous != null) {
            putEntityMemberKey(key, 0L, previous.x(), previous.y(), previous.z(), uuid);
            RocksDbNative.writebatchDeleteCf(batch, column, key, 28L);
        }

        putEntityMemberKey(key, 0L, target.x(), target.y(), target.z(), uuid);
        RocksDbNative.writebatchPutCf(batch, column, key, 28L, emptyValue, 0L);
    }

    /**
     * Stages deletion of the member rows of the listed UUIDs in one section, rewriting key for
     * each; writeEntities uses it for tombstoned members whose entities are gone.
     */
    static void stageMemberDeletes(
        @Nonnull MemorySegment batch,
        @Nonnull MemorySegment column,
        @Nonnull MemorySegment key,
        @Nonnull RocksDbChunkStorageProvider.EntityMemberRow row,
        @Nonnull List<UUID> uuids
    ) {
        for (int i = 0; i < uuids.size(); i++) {
            putEntityMemberKey(key, 0L, row.x(), row.y(), row.z(), uuids.get(i));
            RocksDbNative.writebatchDeleteCf(batch, column, key, 28L);
        }
    }

    /**
     * 12-byte leaf key: chunk key then the slab index, laid out like a section key.
     */
    static void putHeightmapLeafKey(@Nonnull MemorySegment segment, long offset, int x, int z, int slabY) {
        segment.set(INT_BE, offset, x);
        segment.set(INT_BE, offset + 4L, z);
        segment.set(INT_BE, offset + 8L, slabY);
    }

    /**
     * 13-byte internal node key: chunk key, depth as one unsigned byte, then the prefix. Every
     * internal node of a column sorts at or after the key with depth 0 and prefix 0, where
     * scanHeightmapSkeleton seeks.
     */
    static void putHeightmapInternalKey(@Nonnull MemorySegment segment, long offset, int x, int z, int depth, int prefix) {
        segment.set(INT_BE, offset, x);
        segment.set(INT_BE, offset + 4L, z);
        segment.set(JAVA_BYTE, offset + 8L, (byte)depth);
        segment.set(INT_BE, offset + 9L, prefix);
    }

    /**
     * Writes an exclusive upper bound above every key of column (x, z) and returns its length.
     * Normally it is the 8-byte chunk key plus one, read as an unsigned 64-bit number: (0, 5)
     * gives (0, 6), and (3, -1) carries into (4, 0). For (-1, -1) the sum would wrap to zero, so
     * 29 bytes of 0xFF are written instead, above every key of at most 28 bytes.
     */
    static long putColumnRangeEndKey(@Nonnull MemorySegment segment, long offset, int x, int z) {
        if (x == -1 && z == -1) {
            segment.asSlice(offset, COLUMN_RANGE_END_KEY_MAX_BYTES).fill((byte)-1);
            return COLUMN_RANGE_END_KEY_MAX_BYTES;
        } else {
            segment.set(LONG_BE, offset, (((long)x << 32) | ((long)z & 4294967295L)) + 1L);
            return 8L;
        }
    }

    /**
     * The section key followed by 0xFF bytes up to SECTION_END_KEY_BYTES; segment must have room
     * for 29 bytes from offset.
     */
    static void putSectionEndKey(@Nonnull MemorySegment segment, long offset, int x, int y, int z) {
        putSectionKey(segment, offset, x, y, z);
        segment.asSlice(offset + 12L, SECTION_END_KEY_BYTES - 12).fill((byte)-1);
    }

    /**
     * Encodes an internal node value: format byte 1, childMask big-endian in bytes 1 and 2, then
     * the section mask, when present, as big-endian shorts from byte 3. Returns the length: 3
     * without a mask and 2051 with one, which is 3 + 1024 * 2 for the 1024 entries
     * parseInternalRow reads back.
     */
    static int writeHeightmapInternalValue(@Nonnull MemorySegment value, short childMask, @Nullable short[] sectionMask) {
        value.set(JAVA_BYTE, 0L, (byte)1);
        value.set(JAVA_BYTE, 1L, (byte)(childMask >>> 8));
        value.set(JAVA_BYTE, 2L, (byte)childMask);
        if (sectionMask == null) {
            return 3;
        } else {
            for (int i = 0; i < sectionMask.length; i++) {
                value.set(SHORT_BE, 3 + i * 2L, sectionMask[i]);
            }

            return 2051;
        }
    }

    /**
     * Decodes a value written by writeHeightmapInternalValue for the node whose depth and prefix
     * come from its key. Returns null for any length other than 3 or 2051, a format byte other
     * than 1, or a key and mask presence that TreeHeightmap rejects, so callers can log or count
     * such rows as corrupted.
     */
    @Nullable
    static TreeHeightmap.InternalData parseInternalRow(@Nonnull MemorySegment value, long length, int depth, int prefix) {
        if (length != 3L && length != 2051L) {
            return null;
        } else if (value.get(JAVA_BYTE, 0L) != 1) {
            return null;
        } else if (!TreeHeightmap.isValidInternalKey(depth, prefix, length == 2051L)) {
            return null;
        } else {
            // Each byte is masked with 255 before combining, so a high byte such as 0x80 does not
            // sign-extend over the result.
            short childMask = (short)((value.get(JAVA_BYTE, 1L) & 255) << 8 | value.get(JAVA_BYTE, 2L) & 255);
            short[] sectionMask = null;
            if (length == 2051L) {
                sectionMask = new short[1024];

                for (int i = 0; i < sectionMask.length; i++) {
                    sectionMask[i] = value.get(SHORT_BE, 3 + i * 2L);
                }
            }

            return new TreeHeightmap.InternalData(depth, prefix, childMask, sectionMask);
        }
    }

    /**
     * Reads the internal nodes of one column with a bounded scan from (x, z, depth 0, prefix 0) to
     * the column's end key. It stops early and marks the result incomplete on a key that is not 13
     * bytes or once 4096 rows are gathered; rows that parseInternalRow rejects are skipped and
     * also mark it incomplete. Iterator errors throw through checkError.
     */
    @Nonnull
    static RocksDbChunkStorageProvider.SkeletonScan scanHeightmapSkeleton(@Nonnull MemorySegment db, @Nonnull MemorySegment cf, int x, int z) {
        ArrayList<TreeHeightmap.InternalData> result = new ArrayList<>();
        boolean complete = true;
        int skipped = 0;
        MemorySegment readOptions = RocksDbNative.readoptionsCreate();

        try (Arena arena = Arena.ofConfined()) {
            RocksDbNative.readoptionsSetTotalOrderSeek(readOptions, true);
            MemorySegment bound = arena.allocate(COLUMN_RANGE_END_KEY_MAX_BYTES);
            // The column end key bounds the scan, so it never reads rows of the next column.
            RocksDbNative.readoptionsSetIterateUpperBound(readOptions, bound, putColumnRangeEndKey(bound, 0L, x, z));
            MemorySegment seek = arena.allocate(13L);
            putHeightmapInternalKey(seek, 0L, x, z, 0, 0);
            MemorySegment keyLen = arena.allocate(RocksDbNative.C_SIZE_T);
            MemorySegment valLen = arena.allocate(RocksDbNative.C_SIZE_T);
            MemorySegment iter = RocksDbNative.createIteratorCf(db, readOptions, cf);

            try {
                RocksDbNative.iterSeek(iter, seek, 13L);

                while (RocksDbNative.iterValid(iter)) {
                    MemorySegment keyPtr = RocksDbNative.iterKey(iter, keyLen);
                    long klen = RocksDbNative.getSizeT(keyLen, 0L);
                    // A key of another length ends the scan rather than being skipped, since its
                    // depth and prefix cannot be read.
                    if (klen != 13L) {
                        LOGGER.at(Level.WARNING)
                            .log("Aborting heightmap skeleton scan for (%d, %d) on a key of %d bytes (expected %d)", x, z, klen, 13);
                        complete = false;
                        break;
                    }

                    MemorySegment keySegment = keyPtr.reinterpret(klen);
                    // Checked before the row is parsed, so at most 4096 nodes are returned.
                    if (result.size() >= 4096) {
                        LOGGER.at(Level.WARNING).log("Aborting heightmap skeleton scan for (%d, %d): more than %d rows", x, z, 4096);
                        complete = false;
                        break;
                    }

                    int depth = keySegment.get(JAVA_BYTE, 8L) & 255;
                    int prefix = keySegment.get(INT_BE, 9L);
                    MemorySegment valPtr = RocksDbNative.iterValue(iter, valLen);
                    long vlen = RocksDbNative.getSizeT(valLen, 0L);
                    TreeHeightmap.InternalData data = parseInternalRow(valPtr.reinterpret(vlen), vlen, depth, prefix);
                    if (data == null) {
                        skipped++;
                        complete = false;
                    } else {
                        result.add(data);
                    }

                    RocksDbNative.iterNext(iter);
                }

                MemorySegment errPtr = arena.allocate(RocksDbNative.C_POINTER);
                RocksDbNative.iterGetError(iter, errPtr);
                checkError(errPtr);
            } finally {
                RocksDbNative.iterDestroy(iter);
            }
        } finally {
            RocksDbNative.readoptionsDestroy(readOptions);
        }

        if (skipped > 0) {
            LOGGER.at(Level.WARNING)
                .log("Skipped %d corrupted heightmap_internals rows for (%d, %d); skeleton stays unpromoted", skipped, x, z);
        }

        return new RocksDbChunkStorageProvider.SkeletonScan(result, complete);
    }

   /**
    * Heightmap internal nodes found by a skeleton scan, plus whether the scan is complete.
    */
   record SkeletonScan(@Nonnull List<TreeHeightmap.InternalData> internals, boolean complete) {
   }

    /**
     * Per-thread native buffers reused by reads and writes. Each buffer sits in its own automatic
     * arena, so a replaced buffer is left to the garbage collector; buffers grow to at least
     * double and never shrink. The six multiGet arrays share arrayCapacity. A segment from keys or
     * value stays valid only until a later call on the same thread replaces it, and its contents
     * only until the next write into it.
     */
    private static final class Scratch {
        /**
         * Error slot for batch writes, cleared through clearErrPtr before each use.
         */
        private final MemorySegment errPtr = Arena.ofAuto().allocate(RocksDbNative.C_POINTER);
        private MemorySegment keys = Arena.ofAuto().allocate(256L);
        private MemorySegment value = Arena.ofAuto().allocate(8192L);
        private MemorySegment cfPtrs = Arena.ofAuto().allocate(RocksDbNative.C_POINTER, 8L);
        private MemorySegment keyPtrs = Arena.ofAuto().allocate(RocksDbNative.C_POINTER, 8L);
        private MemorySegment keyLens = Arena.ofAuto().allocate(RocksDbNative.C_SIZE_T, 8L);
        private MemorySegment valuePtrs = Arena.ofAuto().allocate(RocksDbNative.C_POINTER, 8L);
        private MemorySegment valueLens = Arena.ofAuto().allocate(RocksDbNative.C_SIZE_T, 8L);
        private MemorySegment errs = Arena.ofAuto().allocate(RocksDbNative.C_POINTER, 8L);
        private int arrayCapacity = 8;
        /**
         * Pooled BSON output buffer; stageValue encodes into it and then copies the bytes into
         * value.
         */
        private final BasicOutputBuffer bson = new BasicOutputBuffer();
        /**
         * Created lazily; writeBatch() clears and returns the same batch each time, so a thread
         * has one batch in use at a time.
         */
        private MemorySegment writeBatch;

        private MemorySegment clearErrPtr() {
            this.errPtr.set(RocksDbNative.C_POINTER, 0L, MemorySegment.NULL);
            return this.errPtr;
        }

        /**
         * Returns a key buffer of at least bytes, possibly larger, so callers slice it or pass
         * explicit lengths. Example: a 256-byte buffer asked for 300 grows to 512; asked for 600
         * it grows to 600.
         */
        private MemorySegment keys(int bytes) {
            if (bytes < 0) {
                throw new IllegalArgumentException("negative key scratch size: " + bytes);
            } else {
                if (this.keys.byteSize() < bytes) {
                    this.keys = Arena.ofAuto().allocate(Math.max((long)bytes, this.keys.byteSize() * 2L));
                }

                return this.keys;
            }
        }

        private MemorySegment value(int bytes) {
            if (bytes < 0) {
                throw new IllegalArgumentException("negative value scratch size: " + bytes);
            } else {
                if (this.value.byteSize() < bytes) {
                    this.value = Arena.ofAuto().allocate(Math.max((long)bytes, this.value.byteSize() * 2L));
                }

                return this.value;
            }
        }

        /**
         * Grows all six multiGet arrays together to max(count, twice the old capacity), dropping
         * their contents, so callers fill the arrays only after calling it. Example: capacity 8
         * and count 20 give 20; count 9 gives 16.
         */
        private void ensureArrays(int count) {
            if (count < 0) {
                throw new IllegalArgumentException("negative multiGet count: " + count);
            } else if (this.arrayCapacity >= count) {
                return;
            } else {
                int cap = Math.max(count, this.arrayCapacity * 2);
                this.cfPtrs = Arena.ofAuto().allocate(RocksDbNative.C_POINTER, cap);
                this.keyPtrs = Arena.ofAuto().allocate(RocksDbNative.C_POINTER, cap);
                this.keyLens = Arena.ofAuto().allocate(RocksDbNative.C_SIZE_T, cap);
                this.valuePtrs = Arena.ofAuto().allocate(RocksDbNative.C_POINTER, cap);
                this.valueLens = Arena.ofAuto().allocate(RocksDbNative.C_SIZE_T, cap);
                this.errs = Arena.ofAuto().allocate(RocksDbNative.C_POINTER, cap);
                this.arrayCapacity = cap;
            }
        }

        /**
         * Returns the thread's batch emptied of whatever an earlier operation left in it.
         */
        private MemorySegment writeBatch() {
            if (this.writeBatch == null) {
                this.writeBatch = RocksDbNative.writebatchCreate();
            } else {
                RocksDbNative.writebatchClear(this.writeBatch);
            }

            return this.writeBatch;
        }

        /**
         * Frees the native batch; the other buffers belong to automatic arenas and need no call.
         */
        private void destroy() {
            if (this.writeBatch != null) {
                RocksDbNative.writebatchDestroy(this.writeBatch);
                this.writeBatch = null;
            }
        }
    }

   /**
    * One Scratch per thread. Tasks of one resource run on its single IO thread and share one
    * Scratch, so a nested read during a batch, such as fetchHeightmapInternalForMerge, uses the
    * same instance and must not overwrite buffers the enclosing code still reads.
    */
   private static final ThreadLocal<RocksDbChunkStorageProvider.Scratch> SCRATCH = ThreadLocal.withInitial(RocksDbChunkStorageProvider.Scratch::new);

   /**
    * Reads n keys at once from the families and keys the caller placed in s.cfPtrs, s.keyPtrs and
    * s.keyLens, leaving value pointers, lengths and errors in s. On success every non-NULL value
    * buffer belongs to the caller, which frees it with freeValues. If any slot reports an error,
    * all error strings and value buffers are freed, the message of the lowest failing slot is
    * kept, and RocksDbException is thrown.
    */
   private static void multiGet(@Nonnull MemorySegment db, @Nonnull MemorySegment readOptions, @Nonnull RocksDbChunkStorageProvider.Scratch s, int n) {
      RocksDbNative.multiGetCf(db, readOptions, s.cfPtrs, n, s.keyPtrs, s.keyLens, s.valuePtrs, s.valueLens, s.errs);
      int failed = 0;

      // Walks the error slots in order up to the first non-NULL one; reaching n means every key
      // was read without error.
      while (failed < n) {
         if (!s.errs.getAtIndex(RocksDbNative.C_POINTER, failed).equals(MemorySegment.NULL)) {
            String message = null;

            for (int i = 0; i < n; i++) {
               MemorySegment err = s.errs.getAtIndex(RocksDbNative.C_POINTER, i);
               if (!err.equals(MemorySegment.NULL)) {
                  if (message == null) {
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
    * Length of slot i's value from the size_t array; meaningful only when that slot's value
    * pointer is non-NULL.
    */
   private static long valueLen(@Nonnull RocksDbChunkStorageProvider.Scratch s, int i) {
      return RocksDbNative.getSizeT(s.valueLens, i * RocksDbNative.C_SIZE_T.byteSize());
   }

   /**
    * Sets slot i's key length in the size_t array that multiGetCf reads alongside keyPtrs.
    */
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
         // Rows over 268435456 bytes (256 MiB) are logged and returned as null, so callers treat
         // them like a missing row.
         if (len > 268435456L) {
            RocksDbChunkStorageProvider.LOGGER.at(Level.WARNING).log("Skipping oversized row: %d bytes (max %d)", len, 268435456L);
            return null;
         } else {
            return segment.reinterpret(len).asByteBuffer();
         }
      }
   }

   /**
    * Encodes a document into a pooled buffer and copies that buffer into an arena-owned segment.
    */
   private static int stageValue(@Nonnull RocksDbChunkStorageProvider.Scratch s, @Nullable BsonDocument data) {
      // Returns the encoded length; callers pass scratch.value with this length to the batch,
      // which has to happen before the next stageValue overwrites the buffer.
      int length = BsonUtil.encodeInto(data, s.bson);
      // s.value(length) may replace the value buffer, so callers read scratch.value only after
      // this call.
      MemorySegment.copy(s.bson.getInternalBuffer(), 0, s.value(length), ValueLayout.JAVA_BYTE, 0L, length);
      return length;
   }

   /**
    * Reads one resource for one chunk store. Column and section loads and heightmap resolves run
    * on the resource's IO thread through supplyIo and runIo; key scans from getIndexes and
    * forEachSection run on the calling thread. Counters are atomic, so metrics can be read from
    * other threads while loads run. The loader holds no native state, so close does nothing.
    */
   public static class Loader implements IChunkLoader, IChunkLoader.Cubic, MetricProvider {
      /**
       * ReadStats and DeserializeStats record each time together with the number of bytes it
       * covered.
       */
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

      /**
       * Rows skipped as corrupted while loading section members, entity bodies and block
       * components; forEachKey scans do not add to it.
       */
      private final AtomicLong unreadableRowCount = new AtomicLong();

      private final BucketedOpStats readStats = new BucketedOpStats();

      private final BucketedOpStats deserializeStats = new BucketedOpStats();

      private static final int MAX_RESOLVE_ATTEMPTS = 3;

      public Loader(Store<ChunkStore> store, RocksDbChunkStorageProvider.RocksDbResource db) {
         this.store = store;
         this.db = db;
      }

      /**
       * Loads one column row with a single multiGet on the IO thread and completes with null when
       * there is no row. Only the read error path counts a failure; a miss counts as loadMissCount
       * and an undeserializable row is logged and loaded as absent.
       */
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
                  // One 8-byte key in the chunk family, read through the same multiGet path as
                  // batched reads.
                  s.cfPtrs.setAtIndex(RocksDbNative.C_POINTER, 0L, this.db.chunkColumn);
                  s.keyPtrs.setAtIndex(RocksDbNative.C_POINTER, 0L, keys.asSlice(0L, 8L));
                  RocksDbChunkStorageProvider.setKeyLen(s, 0, 8L);
                  long readStart = System.nanoTime();

                  try {
                     RocksDbChunkStorageProvider.multiGet(this.db.db, this.db.readOptions, s, 1);
                  } catch (RocksDbChunkStorageProvider.RocksDbException e) {
                     // A read error counts as a failure and fails the future; a missing row is not
                     // an error.
                     this.loadFailureCount.getAndIncrement();
                     throw e;
                  }

                  long readEnd = System.nanoTime();
                  int totalBytes = 0;

                  Holder<ChunkStore> holder;
                  boolean dirtyForRewrite;
                  try {
                     // Loop over one slot: totalBytes ends as the row's length, or zero on a miss.
                     for (int i = 0; i < 1; i++) {
                        if (!s.valuePtrs.getAtIndex(RocksDbNative.C_POINTER, i).equals(MemorySegment.NULL)) {
                           totalBytes += (int)RocksDbChunkStorageProvider.valueLen(s, i);
                        }
                     }

                     this.loadCount.getAndIncrement();
                     this.readStats.record(readEnd - readStart, totalBytes);
                     ByteBuffer valueBuffer = RocksDbChunkStorageProvider.valueBuffer(s, 0);
                     // No row, or an oversized one that valueBuffer rejected, completes the future
                     // with null.
                     if (valueBuffer == null) {
                        this.loadMissCount.getAndIncrement();
                        return null;
                     }

                     this.loadHitCount.getAndIncrement();
                     this.totalBytesLoaded.getAndAdd(totalBytes);
                     // The document is decoded straight from the native row view.
                     BsonDocument document = BsonUtil.readFromBuffer(valueBuffer);
                     holder = ChunkStore.REGISTRY.deserialize(document);
                     // A payload that decodes but fails to deserialize is logged and treated as
                     // absent, without counting a failure.
                     if (holder == null) {
                        RocksDbChunkStorageProvider.LOGGER.at(Level.WARNING).log("Skipping column (%d, %d): column payload failed to deserialize", chunkX, chunkZ);
                        return null;
                     }

                     ChunkColumn chunkColumnComponent = holder.ensureAndGetComponent(ChunkColumn.getComponentType());
                     dirtyForRewrite = chunkColumnComponent.getSectionHolders() != null
                        || holder.getComponent(EntityChunk.getComponentType()) != null
                        || holder.getComponent(BlockComponentChunk.getComponentType()) != null
                        || holder.getComponent(EnvironmentChunk.getComponentType()) != null;
                  } finally {
                     // Frees the native row; nothing used after this point may point into it.
                     RocksDbChunkStorageProvider.freeValues(s, 1);
                  }

                  WorldChunk worldChunkComponent = holder.getComponent(WorldChunk.getComponentType());

                  assert worldChunkComponent != null;

                  worldChunkComponent.load(chunkX, chunkZ);
                  // A column row that still carries section holders, or an entity, block component
                  // or environment component, is flagged NEEDS_FORMAT_REWRITE.
                  if (dirtyForRewrite) {
                     worldChunkComponent.setFlag(ChunkFlag.NEEDS_FORMAT_REWRITE, true);
                  }

                  HeightmapColumn hm = holder.getComponent(HeightmapColumn.getComponentType());
                  if (hm != null) {
                     IHeightmap map = hm.getHeightmap();
                     // Only a tree heightmap whose skeleton is not yet loaded gets the scan; the
                     // scan's completeness flag goes to loadSkeleton as its last argument.
                     if (map instanceof TreeHeightmap treeMap && !treeMap.isSkeletonLoaded()) {
                        RocksDbChunkStorageProvider.SkeletonScan scan = RocksDbChunkStorageProvider.scanHeightmapSkeleton(
                           this.db.db, this.db.heightmapInternalColumn, chunkX, chunkZ
                        );
                        treeMap.loadSkeleton(scan.internals(), false, scan.complete());
                     }
                  }

                  long deserializeEnd = System.nanoTime();
                  // Deserialize time runs from the end of the read through the skeleton scan.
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

      /**
       * Loads one section on the IO thread: the section row, plus the legacy entity list row while
       * that family is open, in one multiGet; the member rows by scan; every member body in a
       * second multiGet; then the block component rows. Completes with null when the section row
       * is missing or fails to deserialize. Members without a body row are tombstoned on a
       * writable database, and corrupted bodies are skipped and counted.
       */
      @Override
      public CompletableFuture<Holder<ChunkStore>> loadSectionHolder(int sectionX, int sectionY, int sectionZ) {
         return this.db
            .supplyIo(
               SneakyThrow.<Holder<ChunkStore>, Throwable>sneakySupplier(() -> {
                  RocksDbChunkStorageProvider.Scratch s = RocksDbChunkStorageProvider.SCRATCH.get();
                  // Row 0 holds the section value; row 1 is read only when the legacy entity section column exists.
                  MemorySegment legacyColumn = this.db.entitySectionColumn;
                  // Both slots use the same 12-byte section key, written twice into consecutive
                  // 12-byte slices.
                  int n = legacyColumn == null ? 1 : 2;
                  s.ensureArrays(n);
                  MemorySegment keys = s.keys(n * 12);

                  for (int i = 0; i < n; i++) {
                     RocksDbChunkStorageProvider.putSectionKey(keys, i * 12L, sectionX, sectionY, sectionZ);
                     // Slot 0 reads the section family and slot 1 the legacy family, both with the
                     // same key.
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
                     if (s.valuePtrs.getAtIndex(RocksDbNative.C_POINTER, 0L).equals(MemorySegment.NULL)) {
                        this.loadMissCount.getAndIncrement();
                        // A miss still records the read time, with zero bytes.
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

                     // The row does not carry the section's coordinates; they come from the
                     // request.
                     holder.putComponent(ChunkSection.getComponentType(), new ChunkSection(null, sectionX, sectionY, sectionZ, false));
                     deserializeNanos += System.nanoTime() - deserializeStart;
                     // The legacy list is decoded before freeValues because it reads straight from
                     // the native row.
                     MemorySegment legacyRow = n == 2 ? s.valuePtrs.getAtIndex(RocksDbNative.C_POINTER, 1L) : MemorySegment.NULL;
                     if (!legacyRow.equals(MemorySegment.NULL)) {
                        long legacyLen = RocksDbChunkStorageProvider.valueLen(s, 1);
                        legacyMembers = RocksDbChunkStorageProvider.Loader.decodeLegacyEntityList(
                           legacyRow.reinterpret(legacyLen), legacyLen, sectionX, sectionY, sectionZ
                        );
                     }
                  } finally {
                     // Frees both rows, which also leaves s's arrays free for the body multiGet
                     // further down.
                     RocksDbChunkStorageProvider.freeValues(s, n);
                  }

                  // Counts only the section row; the legacy row's bytes are not added.
                  this.totalBytesLoaded.getAndAdd((long)dataByteLen);
                  // Member list in the current format.
                  long membersStart = System.nanoTime();
                  // Read by a separate bounded scan after the multiGet buffers were released.
                  List<UUID> members = this.readEntityMembers(sectionX, sectionY, sectionZ);
                  readNanos += System.nanoTime() - membersStart;
                  // A section can carry members in both formats at once; serve the duplicate-free union.
                  List<UUID> entityIds = mergeMembers(members, legacyMembers);
                  ObjectArrayList<Holder<EntityStore>> entityHolders = new ObjectArrayList<>(entityIds.size());
                  List<UUID> missing = null;
                  if (!entityIds.isEmpty()) {
                     // One shared storage state for every entity loaded here; a later save
                     // compares it with each entity's new target row to decide whether to move the
                     // member row.
                     RocksDbChunkStorageProvider.EntityMemberRow lazyRow = new RocksDbChunkStorageProvider.EntityMemberRow(
                        this.db, sectionX, sectionY, sectionZ
                     );
                     // Batch-read every member body. A null value is a member without a body, handled below.
                     s.ensureArrays(entityIds.size());
                     // The arrays grow to the member count and the key buffer to 16 bytes per
                     // member, laid out back to back.
                     MemorySegment entityKeys = s.keys(entityIds.size() * 16);

                     // Keys are laid out in entityIds order, so slot i holds the body of
                     // entityIds.get(i).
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
                     RocksDbChunkStorageProvider.multiGet(this.db.db, this.db.readOptions, s, entityIds.size());
                     readNanos += System.nanoTime() - membersStart;

                     try {
                        long deserializeStart = System.nanoTime();
                        long entityBytes = 0L;

                        for (int i = 0; i < entityIds.size(); i++) {
                           UUID uuid = entityIds.get(i);
                           // A NULL value is a member row whose body row is missing.
                           if (s.valuePtrs.getAtIndex(RocksDbNative.C_POINTER, i).equals(MemorySegment.NULL)) {
                              if (missing == null) {
                                 missing = new ObjectArrayList<>();
                              }

                              missing.add(uuid);
                           } else {
                              // null here means valueBuffer rejected an oversized body; it is
                              // neither loaded nor tombstoned.
                              ByteBuffer entityBuffer = RocksDbChunkStorageProvider.valueBuffer(s, i);
                              if (entityBuffer != null) {
                                 entityBytes += RocksDbChunkStorageProvider.valueLen(s, i);

                                 try {
                                    BsonDocument document = BsonUtil.readFromBuffer(entityBuffer);
                                    // A null document is counted unreadable, and the section still
                                    // loads without that entity.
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
                                             // The member row these bodies came from becomes each
                                             // transform's storage state.
                                             transform.seedLastSavedPosition();
                                             transform.setStorageState(lazyRow);
                                          }

                                          entityHolders.add(deserialized);
                                       } else {
                                          this.unreadableRowCount.getAndIncrement();
                                       }
                                    }
                                 } catch (Exception e) {
                                    // A decoding error is confined to its own entity, so one bad
                                    // body does not fail the whole section.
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
                        dataByteLen += (int)entityBytes;
                        this.totalBytesLoaded.getAndAdd(entityBytes);
                     } finally {
                        RocksDbChunkStorageProvider.freeValues(s, entityIds.size());
                     }
                  }

                  EntitySection entitySectionComponent = new EntitySection(entityHolders, new ReferenceOpenHashSet());
                  // A read-only database never tombstones, since there is no saver to delete the
                  // rows.
                  if (missing != null && !this.db.readOnly) {
                     // Tombstone members whose body row is missing so the membership converges.
                     for (int i = 0; i < missing.size(); i++) {
                        entitySectionComponent.tombstoneMember(missing.get(i));
                     }
                  }

                  holder.putComponent(EntitySection.getComponentType(), entitySectionComponent);
                  // Block components embedded in the section row are all marked for saving, and
                  // the section too, so saveSection writes the row without them and
                  // saveBlockComponentSection writes them as rows of their own.
                  if (markEmbeddedBlockComponentsForRewrite(holder)) {
                     ChunkSection sectionComponent = holder.getComponent(ChunkSection.getComponentType());

                     assert sectionComponent != null;

                     sectionComponent.markNeedsSaving();
                  }

                  // The block component rows are loaded after the embedded components are marked.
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
            // Example: members [a, b] and legacy [b, c] give [a, b, c].
            ObjectLinkedOpenHashSet<UUID> merged = new ObjectLinkedOpenHashSet<>(members.size() + legacy.size());
            merged.addAll(members);
            merged.addAll(legacy);
            return new ObjectArrayList<>(merged);
         } else {
            return members;
         }
      }

      /**
       * Collects the UUIDs of one section's member rows with a scan from the section key up to its
       * end key. It stops at the first key shorter than 12 bytes or with another section prefix,
       * counts keys other than 28 bytes as unreadable and skips them, and stops after 65536
       * members with a warning. Iterator errors throw after the scan.
       */
      @Nonnull
      List<UUID> readEntityMembers(int sx, int sy, int sz) {
         MemorySegment readOptions = RocksDbNative.readoptionsCreate();

         try (Arena arena = Arena.ofConfined()) {
            MemorySegment upper = arena.allocate(RocksDbChunkStorageProvider.SECTION_END_KEY_BYTES);
            RocksDbChunkStorageProvider.putSectionEndKey(upper, 0L, sx, sy, sz);
            RocksDbNative.readoptionsSetIterateUpperBound(readOptions, upper, RocksDbChunkStorageProvider.SECTION_END_KEY_BYTES);
            MemorySegment seekKey = arena.allocate(12L);
            MemorySegment lenSlot = arena.allocate(RocksDbNative.C_SIZE_T);
            MemorySegment errPtr = arena.allocate(RocksDbNative.C_POINTER);
            MemorySegment iter = RocksDbNative.createIteratorCf(this.db.db, readOptions, this.db.entityMemberColumn);

            try {
               int corruptKeys = 0;

               ObjectArrayList<UUID> members = new ObjectArrayList<>();
               RocksDbChunkStorageProvider.putSectionKey(seekKey, 0L, sx, sy, sz);
               // Seeks to the bare section key, which sorts just before this section's member
               // keys.
               RocksDbNative.iterSeek(iter, seekKey, 12L);

               for (; RocksDbNative.iterValid(iter); RocksDbNative.iterNext(iter)) {
                  MemorySegment keyPtr = RocksDbNative.iterKey(iter, lenSlot);
                  long keyLen = RocksDbNative.getSizeT(lenSlot, 0L);

                  // Too short to hold the section prefix
                  if (keyLen < 12L) {
                     break;
                  }

                  MemorySegment key = keyPtr.reinterpret(keyLen);
                  // Prefix check in key order x, z, y; the first key of any other section ends the
                  // scan.
                  if (key.get(MemorySegmentUtil.INT_BE, 0L) != sx || key.get(MemorySegmentUtil.INT_BE, 4L) != sz || key.get(MemorySegmentUtil.INT_BE, 8L) != sy) {
                     break;
                  }

                  if (keyLen != 28L) {
                     corruptKeys++;
                  } else {
                     // Example: the 65537th valid key ends the scan, leaving that member and any
                     // after it unread.
                     if (members.size() >= 65536L) {
                        RocksDbChunkStorageProvider.LOGGER
                           .at(Level.WARNING)
                           .log("Skipping entity_members rows at section (%d, %d, %d) past the %d entity cap", sx, sy, sz, 65536L);
                        break;
                     }

                     members.add(new UUID(key.get(MemorySegmentUtil.LONG_BE, 12L), key.get(MemorySegmentUtil.LONG_BE, 20L)));
                  }
               }

               if (corruptKeys > 0) {
                  RocksDbChunkStorageProvider.LOGGER
                     .at(Level.WARNING)
                     .log("Skipped %d corrupted entity_members keys at section (%d, %d, %d), expected %d bytes each", corruptKeys, sx, sy, sz, 28);
                  this.unreadableRowCount.getAndAdd(corruptKeys);
               }

               RocksDbNative.iterGetError(iter, errPtr);
               RocksDbChunkStorageProvider.checkError(errPtr);
               return members;
            } finally {
               RocksDbNative.iterDestroy(iter);
            }
         } finally {
            RocksDbNative.readoptionsDestroy(readOptions);
         }
      }

      /**
       * Decodes a legacy row of packed 16-byte UUIDs. Example: 48 bytes give 3 UUIDs; 40 bytes is
       * not a multiple of 16, so the row is logged and null returned; more than 65536 entries is
       * also rejected.
       */
      @Nullable
      static List<UUID> decodeLegacyEntityList(@Nonnull MemorySegment value, long len, int sx, int sy, int sz) {
         if (len % 16L != 0L) {
            RocksDbChunkStorageProvider.LOGGER
               .at(Level.WARNING)
               .log("Skipping corrupted entity_sections row at section (%d, %d, %d): %d bytes (expected multiple of %d)", sx, sy, sz, len, 16);
            return null;
         } else if (len / 16L > 65536L) {
            RocksDbChunkStorageProvider.LOGGER
               .at(Level.WARNING)
               .log("Skipping corrupted entity_sections row at section (%d, %d, %d): %d entities exceeds the %d cap", sx, sy, sz, len / 16L, 65536L);
            return null;
         } else {
            int count = (int)(len / 16L);
            ObjectArrayList<UUID> uuids = new ObjectArrayList<>(count);

            for (int idx = 0; idx < count; idx++) {
               long offset = idx * 16L;
               uuids.add(new UUID(value.get(MemorySegmentUtil.LONG_BE, offset), value.get(MemorySegmentUtil.LONG_BE, offset + 8L)));
            }

            return uuids;
         }
      }

      /**
       * True when the section payload still carries block holders; each of them is then marked as
       * needing save.
       */
      private static boolean markEmbeddedBlockComponentsForRewrite(@Nonnull Holder<ChunkStore> sectionHolder) {
         BlockComponentSection blockComponentSection = sectionHolder.getComponent(BlockComponentSection.getComponentType());
         if (blockComponentSection != null && !blockComponentSection.getBlockHolders().isEmpty()) {
            blockComponentSection.markAllBlocksNeedsSaving();
            return true;
         } else {
            return false;
         }
      }

      /**
       * Scans one section's block component rows and loads each into the section's
       * BlockComponentSection, added on the first valid row. Keys must be 14 bytes with an index
       * below 32768; values over 256 MiB, undecodable rows and rows with no section holder are
       * skipped and counted. A row over an air block is dropped and tombstoned instead of loaded.
       * Returns the number of rows with a valid key and index, whether or not they loaded.
       */
      int loadBlockComponentRows(int sx, int sy, int sz, @Nullable Holder<ChunkStore> sectionHolder) {
         MemorySegment readOptions = RocksDbNative.readoptionsCreate();

         int result;
         try (Arena arena = Arena.ofConfined()) {
            MemorySegment upper = arena.allocate(RocksDbChunkStorageProvider.SECTION_END_KEY_BYTES);
            RocksDbChunkStorageProvider.putSectionEndKey(upper, 0L, sx, sy, sz);
            RocksDbNative.readoptionsSetIterateUpperBound(readOptions, upper, RocksDbChunkStorageProvider.SECTION_END_KEY_BYTES);
            MemorySegment seekKey = arena.allocate(12L);
            MemorySegment lenSlot = arena.allocate(RocksDbNative.C_SIZE_T);
            MemorySegment errPtr = arena.allocate(RocksDbNative.C_POINTER);
            MemorySegment iter = RocksDbNative.createIteratorCf(this.db.db, readOptions, this.db.blockComponentColumn);

            try {
               int rows = 0;

               BlockComponentSection blockComponentSection = null;
               BlockSection blockSection = null;

               long rowBytes = 0L;
               boolean resolvedSection = false;
               RocksDbChunkStorageProvider.putSectionKey(seekKey, 0L, sx, sy, sz);
               RocksDbNative.iterSeek(iter, seekKey, 12L);

               while (RocksDbNative.iterValid(iter)) {
                  MemorySegment keyPtr = RocksDbNative.iterKey(iter, lenSlot);
                  long keyLen = RocksDbNative.getSizeT(lenSlot, 0L);

                  if (keyLen < 12L) {
                     break;
                  }

                  MemorySegment key = keyPtr.reinterpret(keyLen);
                  if (key.get(MemorySegmentUtil.INT_BE, 0L) != sx || key.get(MemorySegmentUtil.INT_BE, 4L) != sz || key.get(MemorySegmentUtil.INT_BE, 8L) != sy) {
                     break;
                  }

                  // Keys of the wrong length are skipped and counted as unreadable.
                  if (keyLen != 14L) {
                     RocksDbChunkStorageProvider.LOGGER
                        .at(Level.WARNING)
                        .log("Skipping corrupted block_components key at section (%d, %d, %d): %d bytes (expected %d)", sx, sy, sz, keyLen, 14);
                     this.unreadableRowCount.getAndIncrement();
                     RocksDbNative.iterNext(iter);
                     continue;
                  }

                  // The block index is stored as an unsigned short
                  int index = Short.toUnsignedInt(key.get(MemorySegmentUtil.SHORT_BE, 12L));
                  // Example: a stored short 0x8000 reads as 32768 and is rejected; 0x7FFF reads as
                  // 32767 and is kept.
                  if (index >= 32768) {
                     RocksDbChunkStorageProvider.LOGGER
                        .at(Level.WARNING)
                        .log("Skipping block component row at section (%d, %d, %d): index %d out of range (max %d)", sx, sy, sz, index, 32767);
                     this.unreadableRowCount.getAndIncrement();
                     RocksDbNative.iterNext(iter);
                     continue;
                  }

                  // Rows are counted from the key alone, before the section components are resolved.
                  rows++;
                  // Resolved once, on the first valid row, so a section without rows gets no
                  // BlockComponentSection added.
                  if (!resolvedSection) {
                     resolvedSection = true;
                     if (sectionHolder != null) {
                        blockComponentSection = sectionHolder.ensureAndGetComponent(BlockComponentSection.getComponentType());
                        blockSection = sectionHolder.getComponent(BlockSection.getComponentType());
                     }
                  }

                  // blockComponentSection stays null only when no section holder was given; then
                  // every row is skipped and counted.
                  if (blockComponentSection == null) {
                     RocksDbChunkStorageProvider.LOGGER
                        .at(Level.WARNING)
                        .log(
                           "Skipping block component row at section (%d, %d, %d) index %d: no section payload",
                           sx,
                           sy,
                           sz,
                           index
                        );
                     this.unreadableRowCount.getAndIncrement();
                     RocksDbNative.iterNext(iter);
                     continue;
                  }

                  MemorySegment valuePtr = RocksDbNative.iterValue(iter, lenSlot);
                  long valueLen = RocksDbNative.getSizeT(lenSlot, 0L);

                  // Cap the value size before viewing it.
                  if (valueLen > 268435456L) {
                     RocksDbChunkStorageProvider.LOGGER
                        .at(Level.WARNING)
                        .log(
                           "Skipping oversized block component row at section (%d, %d, %d) index %d: %d bytes (max %d)",
                           sx,
                           sy,
                           sz,
                           index,
                           valueLen,
                           268435456L
                        );
                     this.unreadableRowCount.getAndIncrement();
                     RocksDbNative.iterNext(iter);
                     continue;
                  }

                  rowBytes += valueLen;
                  Holder<ChunkStore> blockHolder = null;

                  try {
                     // The value is read in place through the iterator, valid only until the
                     // iterator moves.
                     BsonDocument document = BsonUtil.readFromBuffer(valuePtr.reinterpret(valueLen).asByteBuffer());
                     if (document != null) {
                        blockHolder = ChunkStore.REGISTRY.deserialize(document);
                     }
                  } catch (Exception e) {
                     RocksDbChunkStorageProvider.LOGGER
                        .at(Level.WARNING)
                        .withCause(e)
                        .log("Skipping corrupted block component row at section (%d, %d, %d) index %d", sx, sy, sz, index);
                  }

                  if (blockHolder == null) {
                     RocksDbChunkStorageProvider.LOGGER
                        .at(Level.WARNING)
                        .log(
                           "Skipping block component row at section (%d, %d, %d) index %d: payload failed to deserialize",
                           sx,
                           sy,
                           sz,
                           index
                        );
                     this.unreadableRowCount.getAndIncrement();
                     RocksDbNative.iterNext(iter);
                  } else {
                     // A component row over an air block is orphaned: remove its holder and tombstone the block.
                     if (blockSection != null
                        && blockSection.get(ChunkUtil.xFromIndex(index), ChunkUtil.yFromIndex(index), ChunkUtil.zFromIndex(index)) == 0) {
                        RocksDbChunkStorageProvider.LOGGER
                           .at(Level.WARNING)
                           .log("Dropping orphaned block component row at section (%d, %d, %d) index %d: block is air", sx, sy, sz, index);
                        blockComponentSection.removeBlockHolder((short)index);
                        blockComponentSection.tombstoneBlock((short)index);
                     } else {
                        blockComponentSection.loadBlockHolder((short)index, blockHolder);
                     }

                     RocksDbNative.iterNext(iter);
                  }
               }

               RocksDbNative.iterGetError(iter, errPtr);
               RocksDbChunkStorageProvider.checkError(errPtr);
               // Includes rows that passed the size check but failed to decode afterwards.
               this.totalBytesLoaded.getAndAdd(rowBytes);
               result = rows;
            } finally {
               RocksDbNative.iterDestroy(iter);
            }
         } finally {
            RocksDbNative.readoptionsDestroy(readOptions);
         }

         return result;
      }

      /**
       * Point-reads one heightmap leaf through multiGet and unpacks it. A valid row is 769 bytes:
       * format byte 1 followed by 96 big-endian longs (1 + 96 * 8). Any other shape is logged and
       * read as null, like a missing row, and only valid rows update the byte and read metrics.
       */
      @Nullable
      long[] fetchHeightmapLeaf(int sx, int slabY, int sz) {
         RocksDbChunkStorageProvider.Scratch scratch = SCRATCH.get();
         scratch.ensureArrays(1);
         MemorySegment keys = scratch.keys(12);
         RocksDbChunkStorageProvider.putHeightmapLeafKey(keys, 0L, sx, sz, slabY);
         scratch.cfPtrs.setAtIndex(RocksDbNative.C_POINTER, 0L, this.db.heightmapNodeColumn);
         scratch.keyPtrs.setAtIndex(RocksDbNative.C_POINTER, 0L, keys.asSlice(0L, 12L));
         RocksDbChunkStorageProvider.setKeyLen(scratch, 0, 12L);
         long readStart = System.nanoTime();

         try {
            RocksDbChunkStorageProvider.multiGet(this.db.db, this.db.readOptions, scratch, 1);
         } catch (RocksDbChunkStorageProvider.RocksDbException e) {
            this.loadFailureCount.getAndIncrement();
            throw e;
         }

         long readEnd = System.nanoTime();

         long[] result;
         try {
            MemorySegment ptr = scratch.valuePtrs.getAtIndex(RocksDbNative.C_POINTER, 0L);
            // A miss returns null without touching the metrics; the finally block still runs
            // freeValues.
            if (ptr.equals(MemorySegment.NULL)) {
               return null;
            }

            long len = RocksDbChunkStorageProvider.valueLen(scratch, 0);
            MemorySegment value = ptr.reinterpret(len);
            if (len == 769L && value.get(ValueLayout.JAVA_BYTE, 0L) == 1) {
               // asSlice(1) drops the format byte, and toArray copies into the heap, so the result
               // outlives the freed native row.
               long[] packed = value.asSlice(1L).toArray(MemorySegmentUtil.LONG_BE);
               this.totalBytesLoaded.getAndAdd(len);
               this.readStats.record(readEnd - readStart, len);
               return packed;
            }

            RocksDbChunkStorageProvider.LOGGER
               .at(Level.WARNING)
               .log("Skipping corrupted heightmap_nodes leaf (%d, %d, %d): %d bytes (expected %d)", sx, slabY, sz, len, 769);
            result = null;
         } finally {
            RocksDbChunkStorageProvider.freeValues(scratch, 1);
         }

         return result;
      }

      /**
       * Point-reads one internal node by depth and prefix; a missing row gives null, and a
       * corrupted one is logged and also gives null. Metrics count valid rows only.
       */
      @Nullable
      private TreeHeightmap.InternalData fetchHeightmapInternal(int sx, int sz, int depth, int prefix) {
         RocksDbChunkStorageProvider.Scratch scratch = SCRATCH.get();
         scratch.ensureArrays(1);
         MemorySegment keys = scratch.keys(13);
         RocksDbChunkStorageProvider.putHeightmapInternalKey(keys, 0L, sx, sz, depth, prefix);
         scratch.cfPtrs.setAtIndex(RocksDbNative.C_POINTER, 0L, this.db.heightmapInternalColumn);
         scratch.keyPtrs.setAtIndex(RocksDbNative.C_POINTER, 0L, keys.asSlice(0L, 13L));
         RocksDbChunkStorageProvider.setKeyLen(scratch, 0, 13L);
         long readStart = System.nanoTime();

         try {
            RocksDbChunkStorageProvider.multiGet(this.db.db, this.db.readOptions, scratch, 1);
         } catch (RocksDbChunkStorageProvider.RocksDbException e) {
            this.loadFailureCount.getAndIncrement();
            throw e;
         }

         long readEnd = System.nanoTime();

         TreeHeightmap.InternalData result;
         try {
            MemorySegment ptr = scratch.valuePtrs.getAtIndex(RocksDbNative.C_POINTER, 0L);
            if (!ptr.equals(MemorySegment.NULL)) {
               long len = RocksDbChunkStorageProvider.valueLen(scratch, 0);
               TreeHeightmap.InternalData data = RocksDbChunkStorageProvider.parseInternalRow(ptr.reinterpret(len), len, depth, prefix);
               if (data == null) {
                  RocksDbChunkStorageProvider.LOGGER
                     .at(Level.WARNING)
                     .log("Skipping corrupted heightmap_internals (%d, %d) depth %d prefix %d: %d bytes", sx, sz, depth, prefix, len);
                  return null;
               }

               this.totalBytesLoaded.getAndAdd(len);
               this.readStats.record(readEnd - readStart, len);
               return data;
            }

            result = null;
         } finally {
            RocksDbChunkStorageProvider.freeValues(scratch, 1);
         }

         return result;
      }

      /**
       * Resolves a tree heightmap's pending columns on the IO thread, fetching nodes on demand
       * through a NodeLoader bound to this chunk. Passes repeat until endResolveIfDrained reports
       * nothing left or too many passes failed.
       */
      @Override
      public CompletableFuture<Void> resolveTreeHeightmapColumns(@Nonnull ChunkGrid chunkGrid, int x, int z, TreeHeightmap heightmap) {
         return this.db
            .runIo(
               SneakyThrow.sneakyRunnable(
                  () -> {
                     // The node loader reads nodes of this chunk only and is used by resolveColumn
                     // on this same thread.
                     TreeHeightmap.NodeLoader loader = new TreeHeightmap.NodeLoader() {
                        @Override
                        public TreeHeightmap.InternalData fetchInternal(int depth, int prefix) {
                           return Loader.this.fetchHeightmapInternal(x, z, depth, prefix);
                        }

                        @Override
                        public long[] fetchLeaf(int slabY) {
                           return Loader.this.fetchHeightmapLeaf(x, slabY, z);
                        }
                     };

                     // Keep resolving while passes complete; after three failed passes give up and abort the resolve.
                     int attempts = 0;

                     // Worked case: pass succeeds, then three failed passes raise attempts to 1, 2
                     // and 3, and 3 < 3 ends the loop; successful passes between failures do not
                     // reset attempts.
                     while (this.tryResolvePass(chunkGrid, x, z, heightmap, loader) || ++attempts < 3) {
                        // Checked after each pass, failed ones included.
                        if (heightmap.endResolveIfDrained()) {
                           return;
                        }
                     }

                     RocksDbChunkStorageProvider.LOGGER
                        .at(Level.WARNING)
                        .log(
                           "Giving up on heightmap resolves for (%d, %d) after %d failed passes; %d columns keep conservative tops until the next edit or load re-dispatches",
                           x,
                           z,
                           attempts,
                           heightmap.pendingResolveCount()
                        );
                     heightmap.abortResolve();
                  }
               )
            )
            .whenComplete((v, t) -> {
               // Runs abortResolve whenever the future fails, whether the task threw or
               // failPendingIo failed it at close.
               if (t != null) {
                  heightmap.abortResolve();
               }
            });
      }

      /**
       * Drains the pending columns, resolves each through loader, and returns false if one threw.
       * A column index packs local x in bits 0 to 4 and z in bits 5 to 9, so column 37 is (5, 1).
       * Every changed top widens a section range, using the top shifted right by 5;
       * Integer.MIN_VALUE marks an empty column. That range is passed to chunk lighting on the
       * world's executor.
       */
      private boolean tryResolvePass(
         @Nonnull ChunkGrid chunkGrid, int x, int z, @Nonnull TreeHeightmap heightmap, @Nonnull TreeHeightmap.NodeLoader loader
      ) {
         int minSection = Integer.MAX_VALUE;
         int maxSection = Integer.MIN_VALUE;
         boolean fromEmpty = false;
         boolean completed = true;
         int[] columns = heightmap.drainPendingResolves();

         int columnIndex = 0;
         try {
            for (; columnIndex < columns.length; columnIndex++) {
               int column = columns[columnIndex];
               int hx = column & 31;
               int hz = column >> 5 & 31;
               // The top before resolving, compared with the resolved top to tell whether the
               // column moved.
               int oldTop = heightmap.getHeight(hx, hz);
               int newTop = heightmap.resolveColumn(hx, hz, loader);
               if (oldTop != newTop) {
                  if (oldTop == Integer.MIN_VALUE || newTop == Integer.MIN_VALUE) {
                     fromEmpty = true;
                  }

                  if (oldTop != Integer.MIN_VALUE) {
                     // Example: a top moving from 70 to 20 covers sections 0 to 2 (70 >> 5 = 2, 20
                     // >> 5 = 0), so to is 3.
                     minSection = Math.min(minSection, oldTop >> 5);
                     maxSection = Math.max(maxSection, oldTop >> 5);
                  }

                  if (newTop != Integer.MIN_VALUE) {
                     minSection = Math.min(minSection, newTop >> 5);
                     maxSection = Math.max(maxSection, newTop >> 5);
                  }
               }
            }
         } catch (Throwable t) {
            // Re-flag the columns that were not resolved so a later pass retries them.
            heightmap.markPendingResolves(columns, columnIndex);
            RocksDbChunkStorageProvider.LOGGER
               .at(Level.SEVERE)
               .withCause(t)
               .log(
                  "Failed to resolve heightmap columns for (%d, %d); re-flagged %d of %d for retry",
                  x,
                  z,
                  columns.length - columnIndex,
                  columns.length
               );
            completed = false;
         }

         // Runs after a failure too, covering the columns resolved before the throw.
         if (minSection <= maxSection) {
            int boundedFrom = minSection;
            int to = maxSection + 1;
            // fromEmpty is true when a column became or stopped being empty, and is passed on as
            // the last argument.
            boolean extendToResident = fromEmpty;
            World world = chunkGrid.getWorld();
            // Runs on the world's executor, not on the IO thread, and nothing waits for it.
            CompletableFuture.runAsync(() -> world.getChunkLighting().invalidateLightForTopMove(chunkGrid, x, z, boundedFrom, to, extendToResident), world);
         }

         return completed;
      }
   }

   /**
    * Writes one writable resource. Each save takes its snapshot on the calling thread, then stages
    * all rows of the operation into the IO thread's write batch and commits them with one write,
    * so they land together or not at all. Snapshots taken out of live objects, such as dirty
    * flags, tombstones, heightmap nodes, block sets and storage states, are handed back when a
    * write fails, so the next save retries them.
    */
   public static class Saver implements IChunkSaver, IChunkSaver.Cubic, MetricProvider {
      /**
       * DbStats reads native properties on every metric read; DbStatistics is null unless
       * statistics were enabled at open.
       */
      @Nonnull
      public static final MetricsRegistry<RocksDbChunkStorageProvider.Saver> METRICS_REGISTRY = new MetricsRegistry<RocksDbChunkStorageProvider.Saver>()
         .register("SaveCount", s -> s.saveCount.get(), Codec.LONG)
         .register("SaveFailureCount", s -> s.saveFailureCount.get(), Codec.LONG)
         .register("RemoveCount", s -> s.removeCount.get(), Codec.LONG)
         .register("RemoveFailureCount", s -> s.removeFailureCount.get(), Codec.LONG)
         .register("TotalBytesSaved", s -> s.totalBytesSaved.get(), Codec.LONG)
         .register("FlushCount", s -> s.flushCount.get(), Codec.LONG)
         .register("CompactCount", s -> s.compactCount.get(), Codec.LONG)
         .register("SerializeStats", s -> s.serializeStats)
         .register("WriteStats", s -> s.writeStats)
         .register("RemoveStats", s -> s.removeStats)
         .register("DbStats", s -> RocksDbStats.snapshot(s.db))
         .register("DbStatistics", s -> s.db.statisticsEnabled ? RocksDbChunkStorageProvider.RocksDbStatistics.snapshot(s.db.options) : null);

      /**
       * Package-visible so getRecoveryLoader can pass the live resource to a recovery loader.
       */
      final RocksDbChunkStorageProvider.RocksDbResource db;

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

      public Saver(RocksDbChunkStorageProvider.RocksDbResource db) {
         this.db = db;
      }

      /**
       * Saves one section row and, when its column has a tree heightmap, the dirty leaf for this
       * y, in one batch; the entity and block component sections are left out of the row. The leaf
       * is drained before dispatch; success completes the drain and failure puts the nodes back as
       * dirty. completionExecutor is not used here.
       */
      @Override
      public CompletableFuture<Void> saveSection(
         int x,
         int y,
         int z,
         @Nonnull Store<ChunkStore> store,
         @Nonnull Ref<ChunkStore> sectionRef,
         @Nullable Executor completionExecutor,
         @Nullable Runnable onIoComplete
      ) {
         // Entity and block component sections are stored in their own rows.
         Holder<ChunkStore> toSave = store.copySerializableEntity(
            sectionRef,
            ChunkStore.REGISTRY.newHolder(),
            ct -> !ct.equals(EntitySection.getComponentType()) && !ct.equals(BlockComponentSection.getComponentType())
         );
         ChunkSection chunkSection = store.getComponent(sectionRef, ChunkSection.getComponentType());
         Ref<ChunkStore> columnRef = chunkSection == null ? null : chunkSection.getChunkColumnReference();
         // A heightmap applies only when the column ref is still valid and holds a
         // HeightmapColumn; a section without ChunkSection gets none.
         HeightmapColumn heightmapColumn = columnRef != null && columnRef.isValid() ? store.getComponent(columnRef, HeightmapColumn.getComponentType()) : null;
         TreeHeightmap heightmapTree;
         List<TreeHeightmap.DrainedNode> heightmapNodes;
         if (heightmapColumn != null && heightmapColumn.getHeightmap() instanceof TreeHeightmap tree) {
            heightmapTree = tree;
            // Drained on the calling thread, at the same time as the section snapshot.
            heightmapNodes = tree.drainDirtyLeaf(y);
         } else {
            heightmapTree = null;
            heightmapNodes = List.of();
         }

         CompletableFuture<Void> future = this.db.runIo(SneakyThrow.sneakyRunnable(() -> {
            RocksDbChunkStorageProvider.Scratch scratch = RocksDbChunkStorageProvider.SCRATCH.get();
            MemorySegment batch = scratch.writeBatch();
            long serializeStart = System.nanoTime();

            try {
               MemorySegment key = scratch.keys(12);
               RocksDbChunkStorageProvider.putSectionKey(key, 0L, x, y, z);
               BsonDocument sectionDoc = ChunkStore.REGISTRY.serialize(toSave);
               int length = RocksDbChunkStorageProvider.stageValue(scratch, sectionDoc);
               // scratch.value is read after stageValue, which may have replaced the buffer.
               RocksDbNative.writebatchPutCf(batch, this.db.sectionColumn, key, 12L, scratch.value, length);
               long totalBytes = length;
               if (!heightmapNodes.isEmpty()) {
                  // Fallback when the snapshot has no BlockSection: the drained node's own packed
                  // tops.
                  long[] packed = heightmapNodes.get(0).packed;
                  BlockSection blockSection = toSave.getComponent(BlockSection.getComponentType());
                  if (blockSection != null) {
                     // Recompute the leaf from the snapshot so it matches the saved blocks.
                     int[] collision = new int[1024];
                     int[] opacity = new int[1024];
                     blockSection.columnOccupancy(HeightmapColumn.BLOCK_CLASS, collision, opacity);
                     packed = TreeHeightmap.packOpacityTops(opacity);
                  }

                  totalBytes += (long)this.stageHeightmapLeaf(batch, scratch, x, z, y, packed);
               }

               long writeStart = System.nanoTime();
               // The section row and the leaf go out as one batch in one write.
               RocksDbNative.write(this.db.db, this.db.writeOptions, batch, scratch.clearErrPtr());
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
               // Cleared in finally so a failed write leaves nothing staged for the thread's next
               // batch.
               RocksDbNative.writebatchClear(batch);
            }
         }));
         // The drain is settled on whatever thread completes the future, not on
         // completionExecutor.
         if (heightmapTree != null) {
            future.whenComplete((v, t) -> {
               if (t != null) {
                  heightmapTree.restoreDirty(heightmapNodes);
               } else {
                  heightmapTree.completeDrain(heightmapNodes);
               }
            });
         }

         if (onIoComplete != null) {
            future.whenComplete((v, t) -> onIoComplete.run());
         }

         return future;
      }

      /**
       * Stages one heightmap leaf row and returns its length; it rewrites scratch's key and value
       * buffers, so callers stage their own rows before calling it.
       */
      private int stageHeightmapLeaf(@Nonnull MemorySegment batch, @Nonnull RocksDbChunkStorageProvider.Scratch scratch, int x, int z, int slabY, @Nonnull long[] packed) {
         // Value layout: one format byte followed by the packed words in big-endian order.
         int len = 1 + packed.length * 8;
         // Example: 96 packed longs give 769 bytes, the size fetchHeightmapLeaf accepts.
         MemorySegment key = scratch.keys(12);
         RocksDbChunkStorageProvider.putHeightmapLeafKey(key, 0L, x, z, slabY);
         MemorySegment value = scratch.value(len);
         value.set(ValueLayout.JAVA_BYTE, 0L, (byte)1);

         for (int j = 0; j < packed.length; j++) {
            value.set(MemorySegmentUtil.LONG_BE, 1L + j * 8L, packed[j]);
         }

         RocksDbNative.writebatchPutCf(batch, this.db.heightmapNodeColumn, key, 12L, value, len);
         return len;
      }

      /**
       * Saves the dirty entities of one section and deletes the member rows of tombstoned members
       * that are gone. Entities are snapshotted and their Dirty components switched to saving
       * before the write; if dispatch itself throws, the finally block undoes all of that.
       * Entities that are dirty again while an earlier save is in flight are skipped, and the
       * section is flagged to save again once that earlier save settles.
       */
      @Override
      public CompletableFuture<Void> saveEntitySection(
         int x,
         int y,
         int z,
         @Nonnull Store<ChunkStore> store,
         @Nonnull EntitySection section,
         @Nullable Executor completionExecutor,
         @Nullable Runnable onIoComplete
      ) {
         ComponentRegistry.Data<EntityStore> entityData = EntityStore.REGISTRY.getData();
         // Target member row of every entity in this snapshot; prepare installs it as each
         // transform's storage state.
         RocksDbChunkStorageProvider.EntityMemberRow memberRow = new RocksDbChunkStorageProvider.EntityMemberRow(this.db, x, y, z);
         ObjectArrayList<RocksDbChunkStorageProvider.Saver.EntityWrite> writes = new ObjectArrayList<>();
         ReferenceArrayList<Dirty> savingEntityDirties = new ReferenceArrayList<>();
         ReferenceArrayList<CompletableFuture<Void>> skippedHolderSaves = new ReferenceArrayList<>();
         Set<UUID> tombstones = null;
         boolean dispatched = false;

         CompletableFuture<Void> future;
         try {
            snapshotDirtyEntityHolders(section.getEntityHolders(), entityData, memberRow, writes, savingEntityDirties, skippedHolderSaves);
            snapshotDirtyEntityReferences(section.getEntityReferences(), entityData, memberRow, writes, savingEntityDirties);
            // Tombstones are taken out of the section now and handed back if the write is not
            // dispatched or fails.
            tombstones = section.takeMemberTombstones();
            // null when there were no tombstones or none of them can be deleted yet.
            List<UUID> memberDeletes = tombstones == null ? null : deletableTombstones(store, section, tombstones);
            // With nothing to write the future is already complete, and the saving flags are still
            // set and cleared the usual way.
            future = writes.isEmpty() && memberDeletes == null
               ? CompletableFuture.completedFuture(null)
               : this.writeEntities(writes, memberRow, memberDeletes);

            for (Dirty dirty : savingEntityDirties) {
               // Each Dirty keeps the future it is saving under; settleSectionSnapshot clears it
               // with the same future.
               dirty.setSaving(future);
            }

            dispatched = true;
         } finally {
            // Undo the snapshot if the write could not be dispatched.
            if (!dispatched) {
               for (Dirty dirty : savingEntityDirties) {
                  dirty.markDirty();
               }

               for (RocksDbChunkStorageProvider.Saver.EntityWrite write : writes) {
                  write.rollback();
               }

               if (tombstones != null) {
                  section.restoreMemberTombstones(tombstones);
               }
            }
         }

         if (onIoComplete != null) {
            future.whenComplete((v, t) -> onIoComplete.run());
         }

         CompletableFuture<Void> saved;
         // No snapshot to settle, so the write future is returned as it is.
         if (savingEntityDirties.isEmpty() && tombstones == null) {
            saved = future;
         } else {
            saved = settleSectionSnapshot(section, future, savingEntityDirties, tombstones, completionExecutor);
         }

         // Waits for both this save and the re-flag that follows the skipped saves.
         return skippedHolderSaves.isEmpty() ? saved : CompletableFuture.allOf(saved, resaveAfter(section, skippedHolderSaves, completionExecutor));
      }

      /**
       * On completion, on completionExecutor when one is given: a failed write marks the saved
       * entities dirty again and restores the taken tombstones; in every case each Dirty's saving
       * future is cleared.
       */
      @Nonnull
      private static CompletableFuture<Void> settleSectionSnapshot(
         @Nonnull EntitySection section,
         @Nonnull CompletableFuture<Void> future,
         @Nonnull List<Dirty> dirties,
         @Nullable Set<UUID> tombstones,
         @Nullable Executor completionExecutor
      ) {
         BiConsumer<Void, Throwable> onComplete = (v, t) -> {
            if (t != null) {
               for (Dirty dirty : dirties) {
                  dirty.markDirty();
               }

               if (tombstones != null) {
                  section.restoreMemberTombstones(tombstones);
               }
            }

            for (Dirty dirty : dirties) {
               dirty.clearSaving(future);
            }
         };
         return completionExecutor != null ? future.whenCompleteAsync(onComplete, completionExecutor) : future.whenComplete(onComplete);
      }

      /**
       * Returns a future that completes after every skipped save settles, successful or not, and
       * after markNeedsSaving ran on the section.
       */
      @Nonnull
      static CompletableFuture<Void> resaveAfter(
         @Nonnull EntitySection section, @Nonnull List<CompletableFuture<Void>> skippedSaves, @Nullable Executor completionExecutor
      ) {
         // Once the skipped saves settle, whatever their outcome, flag the section for another save.
         CompletableFuture<Object> settled = CompletableFuture.allOf(skippedSaves.toArray(new CompletableFuture[0])).handle((v, t) -> null);
         // Runs on completionExecutor when given, otherwise on the thread that settles the last
         // skipped save.
         return completionExecutor != null ? settled.thenRunAsync(section::markNeedsSaving, completionExecutor) : settled.thenRun(section::markNeedsSaving);
      }

      /**
       * Saves one live entity's body and moves its member row to the section its transform points
       * at. Without a transform or a resolvable section the target is null and only the body is
       * written.
       */
      @Override
      public CompletableFuture<Void> saveEntity(UUID uuid, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> entityRef) {
         Holder<EntityStore> body = store.copySerializableEntity(entityRef);
         TransformComponent transform = store.getComponent(entityRef, TransformComponent.getComponentType());
         RocksDbChunkStorageProvider.EntityMemberRow memberRow = transform == null ? null : this.currentMemberRow(transform);
         return this.writeEntities(List.of(RocksDbChunkStorageProvider.Saver.EntityWrite.prepare(uuid, body, transform, memberRow)), null, null);
      }

      /**
       * Filters tombstoned UUIDs down to those whose member rows may be deleted: not live in the
       * world's entity store and not among the section's parked holders. The parked set is built
       * once, on the first UUID that needs it. Returns null rather than an empty list when nothing
       * qualifies.
       */
      @Nullable
      private static List<UUID> deletableTombstones(@Nonnull Store<ChunkStore> store, @Nonnull EntitySection section, @Nonnull Set<UUID> tombstones) {
         EntityStore entityStore = store.getExternalData().getWorld().getEntityStore();
         Set<UUID> parked = null;
         ObjectArrayList<UUID> deletable = null;

         for (UUID uuid : tombstones) {
            // Entities that are still loaded or parked in this section keep their membership row.
            if (entityStore.getRefFromUUID(uuid) != null) {
               continue;
            }

            if (parked == null) {
               parked = new ObjectOpenHashSet<>();

               for (Holder<EntityStore> holder : section.getEntityHolders()) {
                  UUIDComponent uuidComponent = holder.getComponent(UUIDComponent.getComponentType());
                  if (uuidComponent != null) {
                     parked.add(uuidComponent.getUuid());
                  }
               }
            }

            if (parked.contains(uuid)) {
               continue;
            }

            if (deletable == null) {
               deletable = new ObjectArrayList<>();
            }

            deletable.add(uuid);
         }

         return deletable;
      }

      /**
       * Member row of the section the entity's transform references, or null when that ref is
       * missing, invalid or has no ChunkSection.
       */
      @Nullable
      private RocksDbChunkStorageProvider.EntityMemberRow currentMemberRow(@Nonnull TransformComponent transform) {
         Ref<ChunkStore> sectionRef = transform.getSectionRef();
         if (sectionRef != null && sectionRef.isValid()) {
            ChunkSection section = sectionRef.getStore().getComponent(sectionRef, ChunkSection.getComponentType());
            return section == null ? null : new RocksDbChunkStorageProvider.EntityMemberRow(this.db, section.getX(), section.getY(), section.getZ());
         } else {
            return null;
         }
      }

      /**
       * Stages the member deletes first, then for each write its body under the UUID key and, when
       * it has a target, the move of its member row from its previous storage state. One key
       * buffer serves all three and is rewritten before each use. On failure every write rolls its
       * storage state back.
       */
      @Nonnull
      private CompletableFuture<Void> writeEntities(
         @Nonnull List<RocksDbChunkStorageProvider.Saver.EntityWrite> writes,
         @Nullable RocksDbChunkStorageProvider.EntityMemberRow memberRow,
         @Nullable List<UUID> memberDeletes
      ) {
         return this.db.runIo(SneakyThrow.sneakyRunnable(() -> {
            RocksDbChunkStorageProvider.Scratch scratch = RocksDbChunkStorageProvider.SCRATCH.get();
            MemorySegment batch = scratch.writeBatch();
            long serializeStart = System.nanoTime();

            try {
               MemorySegment key = scratch.keys(28);
               // Deletes are staged before the puts, and later operations on one key win within a
               // batch, so a member row both deleted and put ends up present.
               if (memberRow != null && memberDeletes != null) {
                  RocksDbChunkStorageProvider.stageMemberDeletes(batch, this.db.entityMemberColumn, key, memberRow, memberDeletes);
               }

               int totalBytes = 0;

               for (int i = 0; i < writes.size(); i++) {
                  RocksDbChunkStorageProvider.Saver.EntityWrite write = writes.get(i);
                  RocksDbChunkStorageProvider.putUuidKey(key, 0L, write.uuid.getMostSignificantBits(), write.uuid.getLeastSignificantBits());
                  BsonDocument entityDocument = EntityStore.REGISTRY.serialize(write.body);
                  int length = RocksDbChunkStorageProvider.stageValue(scratch, entityDocument);
                  RocksDbNative.writebatchPutCf(batch, this.db.entityColumn, key, 16L, scratch.value, length);
                  totalBytes += length;
                  // previousState is what the transform held before prepare; memberRowIn ignores a
                  // state from another resource, so no row of another database is deleted.
                  if (write.target != null) {
                     RocksDbChunkStorageProvider.stageMembership(
                        batch,
                        this.db.entityMemberColumn,
                        key,
                        scratch.value,
                        write.uuid,
                        RocksDbChunkStorageProvider.memberRowIn(write.previousState, this.db),
                        write.target
                     );
                  }
               }

               long writeStart = System.nanoTime();
               RocksDbNative.write(this.db.db, this.db.writeOptions, batch, scratch.clearErrPtr());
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
               RocksDbNative.writebatchClear(batch);
            }
         })).whenComplete((v, t) -> {
            // Undoing the storage states set by prepare makes the next save stage the member move
            // again.
            if (t != null) {
               for (int i = 0; i < writes.size(); i++) {
                  writes.get(i).rollback();
               }
            }
         });
      }

      /**
       * Deletes the body row, and also the member row when the storage state names a row of this
       * database.
       */
      @Nonnull
      @Override
      public CompletableFuture<Void> removeEntity(@Nonnull UUID uuid, @Nullable Object storageState) {
         return this.deleteEntityRows(uuid, RocksDbChunkStorageProvider.memberRowIn(storageState, this.db), true);
      }

      /**
       * Deletes only the member row and keeps the body; without a matching storage state nothing
       * is written and a completed future is returned.
       */
      @Nonnull
      @Override
      public CompletableFuture<Void> removeEntityMembership(@Nonnull UUID uuid, @Nullable Object storageState) {
         RocksDbChunkStorageProvider.EntityMemberRow memberRow = RocksDbChunkStorageProvider.memberRowIn(storageState, this.db);
         return memberRow == null ? CompletableFuture.completedFuture(null) : this.deleteEntityRows(uuid, memberRow, false);
      }

      /**
       * Stages a delete of the body when body is true and of the member row when known, and
       * commits both in one write on the IO thread.
       */
      @Nonnull
      private CompletableFuture<Void> deleteEntityRows(@Nonnull UUID uuid, @Nullable RocksDbChunkStorageProvider.EntityMemberRow memberRow, boolean body) {
         return this.db.runIo(SneakyThrow.sneakyRunnable(() -> {
            RocksDbChunkStorageProvider.Scratch scratch = RocksDbChunkStorageProvider.SCRATCH.get();
            MemorySegment batch = scratch.writeBatch();
            MemorySegment key = scratch.keys(28);
            long start = System.nanoTime();

            try {
               if (body) {
                  RocksDbChunkStorageProvider.putUuidKey(key, 0L, uuid.getMostSignificantBits(), uuid.getLeastSignificantBits());
                  RocksDbNative.writebatchDeleteCf(batch, this.db.entityColumn, key, 16L);
               }

               if (memberRow != null) {
                  RocksDbChunkStorageProvider.putEntityMemberKey(key, 0L, memberRow.x(), memberRow.y(), memberRow.z(), uuid);
                  RocksDbNative.writebatchDeleteCf(batch, this.db.entityMemberColumn, key, 28L);
               }

               RocksDbNative.write(this.db.db, this.db.writeOptions, batch, scratch.clearErrPtr());
               this.db.checkWriteError(scratch.errPtr);
            } catch (RocksDbChunkStorageProvider.RocksDbException e) {
               this.removeFailureCount.getAndIncrement();
               throw e;
            } finally {
               RocksDbNative.writebatchClear(batch);
            }

            long latency = System.nanoTime() - start;
            // Reached only after a successful write; a failure rethrows before these lines.
            this.removeCount.getAndIncrement();
            this.removeStats.record(latency, 0L);
         }));
      }

      /**
       * One entity's pending write: its UUID, a serializable copy of its body, and the membership
       * change. prepare records the old storage state and installs the target at once, before the
       * write runs; rollback reverses that.
       */
      private static final class EntityWrite {
         @Nonnull
         private final UUID uuid;
         @Nonnull
         private final Holder<EntityStore> body;
         @Nullable
         private final TransformComponent transform;
         @Nullable
         private final RocksDbChunkStorageProvider.EntityMemberRow target;
         @Nullable
         private final Object previousState;

         private EntityWrite(
            @Nonnull UUID uuid,
            @Nonnull Holder<EntityStore> body,
            @Nullable TransformComponent transform,
            @Nullable RocksDbChunkStorageProvider.EntityMemberRow target,
            @Nullable Object previousState
         ) {
            this.uuid = uuid;
            this.body = body;
            this.transform = transform;
            this.target = target;
            this.previousState = previousState;
         }

         @Nonnull
         private static RocksDbChunkStorageProvider.Saver.EntityWrite prepare(
            @Nonnull UUID uuid,
            @Nonnull Holder<EntityStore> body,
            @Nullable TransformComponent transform,
            @Nullable RocksDbChunkStorageProvider.EntityMemberRow target
         ) {
            Object previousState = transform == null ? null : transform.getStorageState();
            // Without both a transform and a target the storage state is left unchanged.
            if (transform != null && target != null) {
               transform.setStorageState(target);
            }

            return new RocksDbChunkStorageProvider.Saver.EntityWrite(uuid, body, transform, target, previousState);
         }

         // Restores the previous storage state unless it has changed since this write was prepared.
         private void rollback() {
            if (this.transform != null && this.target != null) {
               // Example: prepared with target A over previous state P; if a later save has since
               // set B, the compare fails and B stays.
               this.transform.compareAndSetStorageState(this.target, this.previousState);
            }
         }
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
       * Takes the section's removed and dirty block sets and turns them into rows. Removed indexes
       * become deletes; dirty indexes become puts of a serializable copy, from the live block
       * entity when its ref is valid or from the stored holder otherwise, or deletes when nothing
       * serializable is left. Returns null when both sets were null; on failure the taken sets are
       * restored and the error rethrown.
       */
      @Nullable
      private static RocksDbChunkStorageProvider.BlockComponentsToSave snapshotBlockComponents(@Nonnull BlockComponentSection section) {
         // Both sets are taken before any row is built, and restore gives them back.
         ShortSet removed = section.takeRemovedBlocks();
         ShortSet dirty = section.takeDirtyBlocks();
         if (removed == null && dirty == null) {
            return null;
         } else {
            // replaceAll is false, so only the listed indexes are touched.
            RocksDbChunkStorageProvider.BlockComponentsToSave snapshot = new RocksDbChunkStorageProvider.BlockComponentsToSave(section, dirty, removed, false);

            try {
               if (removed != null) {
                  snapshot.deletes.addAll(removed);
               }

               if (dirty != null) {
                  ComponentRegistry.Data<ChunkStore> chunkData = ChunkStore.REGISTRY.getData();
                  ShortIterator iterator = dirty.iterator();

                  while (iterator.hasNext()) {
                     short index = iterator.nextShort();
                     Ref<ChunkStore> reference = section.getBlockReference(index);
                     if (reference != null && reference.isValid()) {
                        Store<ChunkStore> store = reference.getStore();
                        if (store.getArchetype(reference).hasSerializableComponents(chunkData)) {
                           snapshot.putIndexes.add(index);
                           snapshot.putHolders.add(store.copySerializableEntity(reference));
                        } else {
                           snapshot.deleteDirtyIndex(index);
                        }
                     } else {
                        Holder<ChunkStore> holder = section.getBlockHolder(index);
                        if (holder != null && holder.hasSerializableComponents(chunkData)) {
                           snapshot.putIndexes.add(index);
                           snapshot.putHolders.add(holder.cloneSerializable(chunkData));
                        } else {
                           snapshot.deleteDirtyIndex(index);
                        }
                     }
                  }
               }

               return snapshot;
            } catch (Throwable t) {
               // put the taken dirty/removed sets back so the next save retries them
               snapshot.restore();
               throw t;
            }
         }
      }

      /**
       * Stages one section's block component rows and returns the bytes of staged values. With
       * replaceAll every existing row of the section is deleted first; then the deletes and the
       * puts are staged, in that order, so a put for an index also deleted keeps the put.
       */
      private int writeBlockComponentRows(
         @Nonnull RocksDbChunkStorageProvider.Scratch scratch,
         @Nonnull MemorySegment batch,
         @Nonnull MemorySegment column,
         int x,
         int y,
         int z,
         @Nonnull RocksDbChunkStorageProvider.BlockComponentsToSave rows
      ) {
         if (rows.replaceAll) {
            this.deleteSectionRows(batch, column, x, y, z);
         }

         MemorySegment keys = scratch.keys(14);

         for (int i = 0; i < rows.deletes.size(); i++) {
            RocksDbChunkStorageProvider.putBlockComponentKey(keys, 0L, x, y, z, rows.deletes.getShort(i));
            RocksDbNative.writebatchDeleteCf(batch, column, keys, 14L);
         }

         int totalBytes = 0;

         for (int i = 0; i < rows.putIndexes.size(); i++) {
            RocksDbChunkStorageProvider.putBlockComponentKey(keys, 0L, x, y, z, rows.putIndexes.getShort(i));
            BsonDocument document = ChunkStore.REGISTRY.serialize(rows.putHolders.get(i));
            int length = RocksDbChunkStorageProvider.stageValue(scratch, document);
            RocksDbNative.writebatchPutCf(batch, column, keys, 14L, scratch.value, length);
            totalBytes += length;
         }

         return totalBytes;
      }

      /**
       * Stages a delete for every key in column that starts with the section key and sorts below
       * its end key, found by scanning the database as already written; rows staged earlier in the
       * same batch are not seen. Works for any family keyed by a section prefix.
       */
      void deleteSectionRows(@Nonnull MemorySegment batch, @Nonnull MemorySegment column, int x, int y, int z) {
         MemorySegment readOptions = RocksDbNative.readoptionsCreate();

         try (Arena arena = Arena.ofConfined()) {
            MemorySegment start = arena.allocate(12L);
            RocksDbChunkStorageProvider.putSectionKey(start, 0L, x, y, z);
            MemorySegment end = arena.allocate(RocksDbChunkStorageProvider.SECTION_END_KEY_BYTES);
            RocksDbChunkStorageProvider.putSectionEndKey(end, 0L, x, y, z);
            RocksDbNative.readoptionsSetIterateUpperBound(readOptions, end, RocksDbChunkStorageProvider.SECTION_END_KEY_BYTES);
            MemorySegment keyLen = arena.allocate(RocksDbNative.C_SIZE_T);
            MemorySegment iter = RocksDbNative.createIteratorCf(this.db.db, readOptions, column);

            try {
               RocksDbNative.iterSeek(iter, start, 12L);

               while (RocksDbNative.iterValid(iter)) {
                  MemorySegment key = RocksDbNative.iterKey(iter, keyLen);
                  // The iterator's key goes straight to the batch, which copies it, so the
                  // iterator can move on at once.
                  RocksDbNative.writebatchDeleteCf(batch, column, key, RocksDbNative.getSizeT(keyLen, 0L));
                  RocksDbNative.iterNext(iter);
               }

               MemorySegment errPtr = arena.allocate(RocksDbNative.C_POINTER);
               RocksDbNative.iterGetError(iter, errPtr);
               RocksDbChunkStorageProvider.checkError(errPtr);
            } finally {
               RocksDbNative.iterDestroy(iter);
            }
         } finally {
            RocksDbNative.readoptionsDestroy(readOptions);
         }
      }

      /**
       * Saves a block component section's changes from snapshotBlockComponents in one batch; with
       * nothing to save it completes at once. If dispatch throws, or the write fails, the snapshot
       * is restored to the section so the next save sees the same indexes again.
       */
      @Override
      public CompletableFuture<Void> saveBlockComponentSection(
         int x,
         int y,
         int z,
         @Nonnull Store<ChunkStore> store,
         @Nonnull BlockComponentSection section,
         @Nullable Executor completionExecutor,
         @Nullable Runnable onIoComplete
      ) {
         RocksDbChunkStorageProvider.BlockComponentsToSave rows = null;
         boolean dispatched = false;

         CompletableFuture<Void> future;
         try {
            rows = snapshotBlockComponents(section);
            if (rows == null) {
               future = CompletableFuture.completedFuture(null);
            } else {
               RocksDbChunkStorageProvider.BlockComponentsToSave toWrite = rows;
               future = this.db
                  .runIo(
                     SneakyThrow.sneakyRunnable(
                        () -> {
                           RocksDbChunkStorageProvider.Scratch scratch = RocksDbChunkStorageProvider.SCRATCH.get();
                           MemorySegment batch = scratch.writeBatch();
                           long serializeStart = System.nanoTime();

                           try {
                              int totalBytes = this.writeBlockComponentRows(scratch, batch, this.db.blockComponentColumn, x, y, z, toWrite);
                              long writeStart = System.nanoTime();
                              RocksDbNative.write(this.db.db, this.db.writeOptions, batch, scratch.clearErrPtr());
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
                              RocksDbNative.writebatchClear(batch);
                           }
                        }
                     )
                  );
            }

            dispatched = true;
         } finally {
            if (!dispatched && rows != null) {
               rows.restore();
            }
         }

         if (onIoComplete != null) {
            future.whenComplete((v, t) -> onIoComplete.run());
         }

         if (rows == null) {
            return future;
         } else {
            RocksDbChunkStorageProvider.BlockComponentsToSave snapshot = rows;
            BiConsumer<Void, Throwable> onComplete = (v, t) -> {
               if (t != null) {
                  snapshot.restore();
               }
            };
            if (completionExecutor != null) {
               return future.whenCompleteAsync(onComplete, completionExecutor);
            } else {
               return future.whenComplete(onComplete);
            }
         }
      }

      /**
       * Saves the column row, without ChunkColumn, together with every dirty heightmap node of the
       * column, in one batch. The nodes are drained first; if dispatch throws they are restored at
       * once, otherwise the result decides: failure restores them, success completes the drain and
       * prunes the skeleton.
       */
      @Override
      @Nonnull
      public CompletableFuture<Void> saveChunkColumn(
         int x, int z, @Nonnull Store<ChunkStore> store, @Nonnull Ref<ChunkStore> ref, @Nullable Executor completionExecutor, @Nullable Runnable onIoComplete
      ) {
         HeightmapColumn heightmapColumn = store.getComponent(ref, HeightmapColumn.getComponentType());
         TreeHeightmap heightmapTree;
         List<TreeHeightmap.DrainedNode> heightmapNodes;
         if (heightmapColumn != null && heightmapColumn.getHeightmap() instanceof TreeHeightmap tree) {
            heightmapTree = tree;
            heightmapNodes = tree.drainDirty();
         } else {
            heightmapTree = null;
            heightmapNodes = List.of();
         }

         boolean dispatched = false;

         CompletableFuture<Void> future;
         try {
            ReferenceArrayList<SectionToSave> sections = new ReferenceArrayList<>();
            ReferenceArrayList<Holder<EntityStore>> entities = new ReferenceArrayList<>();
            // Only ChunkColumn is left out, so the column's section holders never reach the column
            // row.
            Holder<ChunkStore> holder = store.copySerializableEntity(
               ref, ChunkStore.REGISTRY.newHolder(), t -> !t.equals(ChunkColumn.getComponentType())
            );
            future = this.submitChunkColumnBatch(x, z, holder, sections, entities, heightmapNodes);
            dispatched = true;
         } finally {
            if (!dispatched && heightmapTree != null) {
               heightmapTree.restoreDirty(heightmapNodes);
            }
         }

         if (onIoComplete != null) {
            future.whenComplete((v, t) -> onIoComplete.run());
         }

         BiConsumer<Void, Throwable> onComplete = (v, t) -> {
            if (t != null) {
               if (heightmapTree != null) {
                  heightmapTree.restoreDirty(heightmapNodes);
               }
            } else if (heightmapTree != null) {
               heightmapTree.completeDrain(heightmapNodes);
               heightmapTree.pruneSkeleton();
            }
         };
         if (completionExecutor != null) {
            return future.whenCompleteAsync(onComplete, completionExecutor);
         } else {
            return future.whenComplete(onComplete);
         }
      }

      /**
       * Picks the parked entity holders to save; only holders with serializable components count.
       * A holder with Dirty is saved only when dirty and not already saving, and one that is
       * saving and dirty again has its in-flight future collected in skippedSaves instead. A
       * holder without Dirty is always saved. Each pick is cloned, its dirty flag consumed and its
       * Dirty recorded in savingDirties.
       */
      private static void snapshotDirtyEntityHolders(
         @Nonnull List<Holder<EntityStore>> entityHolders,
         @Nonnull ComponentRegistry.Data<EntityStore> entityData,
         @Nonnull RocksDbChunkStorageProvider.EntityMemberRow memberRow,
         @Nonnull List<EntityWrite> out,
         @Nonnull List<Dirty> savingDirties,
         @Nonnull List<CompletableFuture<Void>> skippedSaves
      ) {
         for (int i = 0; i < entityHolders.size(); i++) {
            Holder<EntityStore> entityHolder = entityHolders.get(i);
            if (entityHolder.hasSerializableComponents(entityData)) {
               Dirty dirty = entityHolder.getComponent(Dirty.getComponentType());
               if (dirty != null) {
                  CompletableFuture<Void> inFlight = dirty.getSavingFuture();
                  if (inFlight != null) {
                     if (dirty.isDirty()) {
                        skippedSaves.add(inFlight);
                     }
                     continue;
                  }

                  if (!dirty.isDirty()) {
                     continue;
                  }
               }

               UUID uuid = entityHolder.ensureAndGetComponent(UUIDComponent.getComponentType()).getUuid();
               Holder<EntityStore> body = entityHolder.cloneSerializable(entityData);
               if (dirty != null) {
                  savingDirties.add(dirty);
                  dirty.consumeDirty();
               }

               out.add(EntityWrite.prepare(uuid, body, entityHolder.getComponent(TransformComponent.getComponentType()), memberRow));
            }
         }
      }

      /**
       * Same selection for live entity refs: saved when there is no Dirty, or when it is dirty and
       * not saving; entities still saving are not collected for a later re-save here. A live
       * entity without a UUID component is logged and skipped.
       */
      private static void snapshotDirtyEntityReferences(
         @Nonnull Iterable<Ref<EntityStore>> entityReferences,
         @Nonnull ComponentRegistry.Data<EntityStore> entityData,
         @Nonnull RocksDbChunkStorageProvider.EntityMemberRow memberRow,
         @Nonnull List<EntityWrite> out,
         @Nonnull List<Dirty> savingDirties
      ) {
         for (Ref<EntityStore> entityRef : entityReferences) {
            Store<EntityStore> entityStore = entityRef.getStore();
            if (entityStore.getArchetype(entityRef).hasSerializableComponents(entityData)) {
               Dirty dirty = entityStore.getComponent(entityRef, Dirty.getComponentType());
               if (dirty == null || !dirty.isSaving() && dirty.isDirty()) {
                  UUIDComponent uuid = entityStore.getComponent(entityRef, UUIDComponent.getComponentType());
                  if (uuid == null) {
                     RocksDbChunkStorageProvider.LOGGER
                        .at(Level.WARNING)
                        .log("Skipping entity with no UUID component while saving entity section (%d, %d, %d)", memberRow.x(), memberRow.y(), memberRow.z());
                  } else {
                     Holder<EntityStore> body = entityStore.copySerializableEntity(entityRef);
                     if (dirty != null) {
                        savingDirties.add(dirty);
                        dirty.consumeDirty();
                     }

                     out.add(EntityWrite.prepare(uuid.getUuid(), body, entityStore.getComponent(entityRef, TransformComponent.getComponentType()), memberRow));
                  }
               }
            }
         }
      }

      /**
       * Saves a whole column holder in one batch: the column row, one section row per non-null
       * section holder with y as its array index, the member rows and bodies of their entities,
       * their block components replacing what is stored, and the dirty heightmap nodes. It changes
       * the holder passed in, removing ChunkColumn from it and the entity and block component
       * sections from each section holder.
       */
      @Override
      @Nonnull
      public CompletableFuture<Void> saveHolder(int x, int z, @Nonnull Holder<ChunkStore> holder) {
         ReferenceArrayList<SectionToSave> sections = new ReferenceArrayList<>();
         ChunkColumn column = holder.getComponent(ChunkColumn.getComponentType());
         // Removed before serialization, so the column row never includes its section holders.
         holder.removeComponent(ChunkColumn.getComponentType());
         ReferenceArrayList<Holder<EntityStore>> entities = new ReferenceArrayList<>();
         if (column != null) {
            Holder<ChunkStore>[] sectionHolders = column.getSectionHolders();
            if (sectionHolders != null) {
               for (int y = 0; y < sectionHolders.length; y++) {
                  Holder<ChunkStore> sectionHolder = sectionHolders[y];
                  if (sectionHolder != null) {
                     sections.add(sectionHolderToSave(x, y, z, sectionHolder, entities));
                  }
               }
            }
         }

         List<TreeHeightmap.DrainedNode> heightmapNodes = List.of();
         HeightmapColumn heightmapColumn = holder.getComponent(HeightmapColumn.getComponentType());
         if (heightmapColumn != null && heightmapColumn.getHeightmap() instanceof TreeHeightmap tree) {
            heightmapNodes = tree.drainDirty();
         }

         return this.submitChunkColumnBatch(x, z, holder, sections, entities, heightmapNodes);
      }

      /**
       * One section handled as in saveHolder, without a column row or heightmap nodes.
       */
      @Override
      @Nonnull
      public CompletableFuture<Void> saveSectionHolder(int x, int y, int z, @Nonnull Holder<ChunkStore> holder) {
         ReferenceArrayList<Holder<EntityStore>> entities = new ReferenceArrayList<>();
         SectionToSave section = sectionHolderToSave(x, y, z, holder, entities);
         return this.submitChunkColumnBatch(x, z, null, List.of(section), entities, List.of());
      }

      /**
       * Deletes one section's entity bodies and member rows, its section row and its block
       * component rows, in one write; heightmap rows and the column row are left alone.
       */
      @Override
      @Nonnull
      public CompletableFuture<Void> removeSection(int x, int y, int z) {
         return this.db.runIo(SneakyThrow.sneakyRunnable(() -> {
            RocksDbChunkStorageProvider.Scratch scratch = SCRATCH.get();
            MemorySegment batch = scratch.writeBatch();

            try (Arena arena = Arena.ofConfined()) {
               MemorySegment sectionStart = arena.allocate(12L);
               RocksDbChunkStorageProvider.putSectionKey(sectionStart, 0L, x, y, z);
               MemorySegment sectionEnd = arena.allocate(RocksDbChunkStorageProvider.SECTION_END_KEY_BYTES);
               RocksDbChunkStorageProvider.putSectionEndKey(sectionEnd, 0L, x, y, z);
               this.deleteColumnEntities(batch, x, z, sectionStart, sectionEnd);
               RocksDbNative.writebatchDeleteCf(batch, this.db.sectionColumn, sectionStart, 12L);
               this.deleteSectionRows(batch, this.db.blockComponentColumn, x, y, z);
               RocksDbNative.write(this.db.db, this.db.writeOptions, batch, scratch.clearErrPtr());
               this.db.checkWriteError(scratch.errPtr);
            } finally {
               RocksDbNative.writebatchClear(batch);
            }
         }));
      }

      /**
       * Takes a section holder apart for saving: the UUIDs of its parked entities become member
       * rows, their holders are appended to entities for body rows, and its block holders become a
       * replaceAll block component set. Both sections are then removed from the holder so its own
       * row does not carry them.
       */
      @Nonnull
      private static SectionToSave sectionHolderToSave(
         int x, int y, int z, @Nonnull Holder<ChunkStore> sectionHolder, @Nonnull List<Holder<EntityStore>> entities
      ) {
         List<UUID> sectionEntities = null;
         EntitySection entitySection = sectionHolder.getComponent(EntitySection.getComponentType());
         if (entitySection != null) {
            List<Holder<EntityStore>> entityHolders = entitySection.getEntityHolders();
            sectionEntities = new ObjectArrayList<>(entityHolders.size());

            for (int i = 0; i < entityHolders.size(); i++) {
               Holder<EntityStore> entityHolder = entityHolders.get(i);
               UUIDComponent uuid = entityHolder.ensureAndGetComponent(UUIDComponent.getComponentType());
               sectionEntities.add(uuid.getUuid());
               entities.add(entityHolder);
            }
         }

         RocksDbChunkStorageProvider.BlockComponentsToSave sectionBlockComponents = null;
         BlockComponentSection blockComponentSection = sectionHolder.getComponent(BlockComponentSection.getComponentType());
         if (blockComponentSection != null) {
            sectionBlockComponents = new RocksDbChunkStorageProvider.BlockComponentsToSave(null, null, null, true);

            for (Short2ObjectMap.Entry<Holder<ChunkStore>> entry : blockComponentSection.getBlockHolders().short2ObjectEntrySet()) {
               sectionBlockComponents.putIndexes.add(entry.getShortKey());
               sectionBlockComponents.putHolders.add(entry.getValue());
            }
         }

         sectionHolder.tryRemoveComponent(EntitySection.getComponentType());
         sectionHolder.tryRemoveComponent(BlockComponentSection.getComponentType());
         return new SectionToSave(x, y, z, sectionHolder, sectionEntities, sectionBlockComponents);
      }

      /**
       * Like the loader's fetchHeightmapInternal, without metrics, for merging a partial node
       * during a save. It runs on the IO thread inside submitChunkColumnBatch and sees the
       * database as written, not rows staged in the current batch. A corrupted row is logged and
       * treated as absent.
       */
      @Nullable
      private TreeHeightmap.InternalData fetchHeightmapInternalForMerge(int x, int z, int depth, int prefix) {
         RocksDbChunkStorageProvider.Scratch scratch = RocksDbChunkStorageProvider.SCRATCH.get();
         scratch.ensureArrays(1);
         MemorySegment keys = scratch.keys(13);
         RocksDbChunkStorageProvider.putHeightmapInternalKey(keys, 0L, x, z, depth, prefix);
         scratch.cfPtrs.setAtIndex(RocksDbNative.C_POINTER, 0L, this.db.heightmapInternalColumn);
         scratch.keyPtrs.setAtIndex(RocksDbNative.C_POINTER, 0L, keys.asSlice(0L, 13L));
         RocksDbChunkStorageProvider.setKeyLen(scratch, 0, 13L);
         RocksDbChunkStorageProvider.multiGet(this.db.db, this.db.readOptions, scratch, 1);

         TreeHeightmap.InternalData result;
         try {
            MemorySegment ptr = scratch.valuePtrs.getAtIndex(RocksDbNative.C_POINTER, 0L);
            if (ptr.equals(MemorySegment.NULL)) {
               return null;
            }

            long length = RocksDbChunkStorageProvider.valueLen(scratch, 0);
            TreeHeightmap.InternalData data = RocksDbChunkStorageProvider.parseInternalRow(ptr.reinterpret(length), length, depth, prefix);
            if (data == null) {
               RocksDbChunkStorageProvider.LOGGER
                  .at(Level.WARNING)
                  .log(
                     "Skipping corrupted heightmap_internals (%d, %d) depth %d prefix %d while merging a partial node: %d bytes", x, z, depth, prefix, length
                  );
            }

            result = data;
         } finally {
            RocksDbChunkStorageProvider.freeValues(scratch, 1);
         }

         return result;
      }

      /**
       * Unions two section masks, writing into drained and returning it; when either is null the
       * other is returned. Only the length both share is merged. Example: 0x0101 | 0x0010 =
       * 0x0111.
       */
      @Nullable
      private static short[] orSectionMasks(@Nullable short[] drained, @Nullable short[] persisted) {
         if (persisted == null) {
            return drained;
         } else if (drained == null) {
            return persisted;
         } else {
            int shared = Math.min(drained.length, persisted.length);

            for (int i = 0; i < shared; i++) {
               drained[i] = (short)(drained[i] | persisted[i]);
            }

            return drained;
         }
      }

      /**
       * Common write path of column and section-holder saves. On the IO thread it stages the
       * column row when holder is non-null, each section's row, member rows and block component
       * rows, every entity body, and each heightmap node, then commits the batch with one write.
       * Entities without a UUID are logged and skipped, and metrics count one save per batch.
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
                  MemorySegment chunkKey = scratch.keys(8);
                  RocksDbChunkStorageProvider.putChunkKey(chunkKey, 0L, x, z);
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
                        // The value is scratch.value with length 0, so its contents never matter.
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
                     if (node.partial) {
                        // Partial nodes carry only the touched children; merge with the persisted value
                        // so that the bits of the untouched children are kept.
                        TreeHeightmap.InternalData persisted = this.fetchHeightmapInternalForMerge(
                           x, z, node.depth, node.prefix
                        );
                        // No persisted row, so the partial node is written as drained.
                        if (persisted != null) {
                           childMask |= persisted.childMask();
                           sectionMask = orSectionMasks(
                              sectionMask, persisted.sectionMask()
                           );
                        }
                     }

                     // 3 bytes without a section mask, 2051 with one, matching
                     // writeHeightmapInternalValue.
                     int len = sectionMask == null ? 3 : 2051;
                     MemorySegment key = scratch.keys(13);
                     RocksDbChunkStorageProvider.putHeightmapInternalKey(key, 0L, x, z, node.depth, node.prefix);
                     MemorySegment value = scratch.value(len);
                     RocksDbChunkStorageProvider.writeHeightmapInternalValue(value, childMask, sectionMask);
                     RocksDbNative.writebatchPutCf(batch, this.db.heightmapInternalColumn, key, 13L, value, len);
                     totalBytes += len;
                  }
               }

               long writeStart = System.nanoTime();
               RocksDbNative.write(this.db.db, this.db.writeOptions, batch, scratch.clearErrPtr());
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
               RocksDbNative.writebatchClear(batch);
            }
         }));
      }

      /**
       * Removes a whole column in one batch: entity bodies and member rows found through
       * entity_members, the chunk row by a point delete, and the section, block component and
       * heightmap rows by range deletes from the 8-byte chunk key to the column end key.
       */
      @Nonnull
      @Override
      public CompletableFuture<Void> removeHolder(int x, int z) {
         return this.db.runIo(SneakyThrow.sneakyRunnable(() -> {
            Scratch scratch = RocksDbChunkStorageProvider.SCRATCH.get();
            // The buffer holds the 8-byte start key followed by an end key of up to 29 bytes.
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
               // A point delete is enough here, since chunk family keys are exactly the 8-byte
               // chunk key.
               RocksDbNative.writebatchDeleteCf(batch, this.db.chunkColumn, rangeStart, 8L);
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

            long latency = System.nanoTime() - start;
            this.removeCount.getAndIncrement();
            this.removeStats.record(latency, 0L);
         }));
      }

      /**
       * Scans entity_members from rangeStart up to rangeEnd and stages, for each 28-byte key, a
       * delete of the entity body whose UUID is the key's last 16 bytes, plus a delete of the
       * member row itself. Member keys of other lengths are deleted with a warning but have no
       * body to delete. Serves both a column range and a single section range.
       */
      private void deleteColumnEntities(
         @Nonnull MemorySegment batch, int x, int z, @Nonnull MemorySegment rangeStart, @Nonnull MemorySegment rangeEnd
      ) {
         MemorySegment readOptions = RocksDbNative.readoptionsCreate();

         try (Arena arena = Arena.ofConfined()) {
            // Total-order seek, because rangeStart may be shorter than the family's 12-byte
            // prefix.
            RocksDbNative.readoptionsSetTotalOrderSeek(readOptions, true);
            RocksDbNative.readoptionsSetIterateUpperBound(readOptions, rangeEnd, rangeEnd.byteSize());
            MemorySegment keyLen = arena.allocate(RocksDbNative.C_SIZE_T);
            MemorySegment iter = RocksDbNative.createIteratorCf(this.db.db, readOptions, this.db.entityMemberColumn);

            try {
               RocksDbNative.iterSeek(iter, rangeStart, rangeStart.byteSize());

               while (RocksDbNative.iterValid(iter)) {
                  MemorySegment keyPtr = RocksDbNative.iterKey(iter, keyLen);
                  long klen = RocksDbNative.getSizeT(keyLen, 0L);
                  MemorySegment key = keyPtr.reinterpret(klen);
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

               MemorySegment errPtr = arena.allocate(RocksDbNative.C_POINTER);
               RocksDbNative.iterGetError(iter, errPtr);
               RocksDbChunkStorageProvider.checkError(errPtr);
            } finally {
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

      /**
       * Flushes on the calling thread, not through the IO queue, and waits; errors come back as
       * IOException, and the count rises only after a successful flush.
       */
      @Override
      public void flush() throws IOException {
         try {
            RocksDbChunkStorageProvider.flushAllColumns(this.db);
         } catch (RocksDbChunkStorageProvider.RocksDbException e) {
            throw new IOException(e);
         }

         this.flushCount.getAndIncrement();
      }

      /**
       * Runs manual compaction on the IO thread. With a hint of removed chunk indexes it compacts,
       * in every chunk-keyed family, only the key range from the smallest to just past the largest
       * of their chunk keys. Without one it compacts every data family over its whole key range,
       * the entity family included.
       */
      @Nonnull
      @Override
      public CompletableFuture<Void> compact(@Nullable long[] removedHint) {
         return this.db.runIo(SneakyThrow.sneakyRunnable(() -> {
            // Without a hint the range stays open and the entity column is compacted as well.
            byte[] start = null;
            byte[] endExclusive = null;
            if (removedHint != null && removedHint.length > 0) {
               byte[] min = null;
               byte[] max = null;

               // Example: chunks (1, 2) and (-1, 0) give keys 00000001 00000002 and FFFFFFFF
               // 00000000; compared unsigned, the first is the minimum and the second the maximum,
               // so the range spans every chunk key in between.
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
                  // A null start or end becomes MemorySegment.NULL with length 0, leaving that
                  // side of the range open.
                  MemorySegment startKey = RocksDbChunkStorageProvider.toNativeKey(arena, start);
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
                  // Only an unhinted compaction includes the entity family, whose UUID keys do not
                  // follow chunk order.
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

      @Override
      public void close() throws IOException {
      }

      /**
       * Queues the pause on the IO thread, so it takes effect after every write queued before it,
       * and pushes its future onto the saving data for callers to wait on.
       */
      @Override
      public void pauseBackgroundSaving(ChunkSavingSystems.Data data) {
         data.pushSavingFuture(this.db.runIo(SneakyThrow.sneakyRunnable(() -> {
            try (Arena arena = Arena.ofConfined()) {
               MemorySegment errPtr = arena.allocate(RocksDbNative.C_POINTER);
               errPtr.set(RocksDbNative.C_POINTER, 0L, MemorySegment.NULL);
               RocksDbNative.pauseBackgroundWork(this.db.db, errPtr);
               RocksDbChunkStorageProvider.checkError(errPtr);
            }
         })));
      }

      /**
       * Also queued, so it runs after any pending pause and writes.
       */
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
    * Rows to write for one section's block components: deletes, then puts of indexes with their
    * holders. section, dirty and removed are the sets taken from a live section, kept so restore
    * can hand them back; a full-holder save has none of them and sets replaceAll instead.
    */
   private static final class BlockComponentsToSave {
      @Nullable
      private final BlockComponentSection section;
      @Nullable
      private final ShortSet dirty;
      @Nullable
      private ShortSet removed;
      private final boolean replaceAll;
      private final ShortArrayList deletes = new ShortArrayList();
      private final ShortArrayList putIndexes = new ShortArrayList();
      private final ObjectArrayList<Holder<ChunkStore>> putHolders = new ObjectArrayList<>();

      private BlockComponentsToSave(@Nullable BlockComponentSection section, @Nullable ShortSet dirty, @Nullable ShortSet removed, boolean replaceAll) {
         this.section = section;
         this.dirty = dirty;
         this.removed = removed;
         this.replaceAll = replaceAll;
      }

      /**
       * Also records the index as removed, so a restore after a failed write reports it to the
       * section as removed too.
       */
      private void deleteDirtyIndex(short index) {
         this.deletes.add(index);
         if (this.removed == null) {
            this.removed = new ShortOpenHashSet();
         }

         this.removed.add(index);
      }

      private void restore() {
         if (this.section != null) {
            this.section.restoreSaveFailure(this.dirty, this.removed);
         }
      }
   }

   /**
    * Everything one open database owns: the native handle, one handle per family (aliases of
    * defaultColumn where a read-only database lacks the family), shared options and caches, the IO
    * executor and the set of IO futures not yet complete. open sets the fields and closeInternal
    * clears them; the resource is not usable after close.
    */
   public static class RocksDbResource {
      public MemorySegment db;
      public MemorySegment chunkColumn;
      public MemorySegment sectionColumn;
      public MemorySegment entityMemberColumn;
      /**
       * Null unless the legacy family exists and holds rows.
       */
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
      /**
       * Single-thread executor for one world's storage; null for a resource opened without one.
       */
      public ExecutorService ioExecutor;
      /**
       * Futures of queued or running IO tasks, each removed as it completes; failPendingIo fails
       * whatever is left at close.
       */
      private final Set<CompletableFuture<?>> inFlightIo = ConcurrentHashMap.newKeySet();
      /**
       * Listener for the first fatal write error; volatile because initialize sets it after open,
       * from another thread than the IO thread.
       */
      @Nullable
      volatile Consumer<RocksDbChunkStorageProvider.RocksDbException> onStopped;
      /**
       * First fatal error seen; once set, later fatal errors carry it as cause without notifying
       * again.
       */
      private final AtomicReference<RocksDbChunkStorageProvider.RocksDbException> stoppedBy = new AtomicReference<>();

      /**
       * Throws when a write-path call reported an error. Messages starting with "Corruption: " or
       * "IO error: " count as fatal when a listener is set: the first is recorded and passed to
       * onStopped, and every fatal throw carries the recorded error inside a SkipSentryException
       * as its cause. Other errors, or any error without a listener, throw a plain
       * RocksDbException.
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

      /**
       * Runs task on the IO executor and returns its future. The future joins inFlightIo before
       * submission and leaves it on completion; a rejected submission, as after shutdown,
       * completes it exceptionally at once. Anything the task throws, errors included, completes
       * the future exceptionally instead of reaching the executor.
       */
      @Nonnull
      public <T> CompletableFuture<T> supplyIo(@Nonnull Supplier<T> task) {
         CompletableFuture<T> future = new CompletableFuture<>();
         this.inFlightIo.add(future);
         // Registered before submission, so even a future completed at once by rejection is
         // removed from the set.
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
            future.completeExceptionally(e);
         }

         return future;
      }

      /**
       * Void form of supplyIo; the future completes with null.
       */
      @Nonnull
      public CompletableFuture<Void> runIo(@Nonnull Runnable task) {
         return this.supplyIo(() -> {
            task.run();
            return null;
         });
      }
   }

   /**
    * Snapshot of the database's native statistics: one count per ticker and one histogram per
    * histogram type, in the order RocksDbNative lists them. Only meaningful when statistics were
    * enabled at open.
    */
   public static class RocksDbStatistics implements MetricProvider {
      @Nonnull
      public static final MetricsRegistry<RocksDbChunkStorageProvider.RocksDbStatistics> METRICS_REGISTRY = buildRegistry();
      @Nonnull
      public final long[] tickers;
      @Nonnull
      public final RocksDbChunkStorageProvider.RocksDbStatistics.HistogramSnapshot[] histograms;

      private RocksDbStatistics(
         @Nonnull long[] tickers, @Nonnull RocksDbChunkStorageProvider.RocksDbStatistics.HistogramSnapshot[] histograms
      ) {
         this.tickers = tickers;
         this.histograms = histograms;
      }

      /**
       * Reads every ticker, then each histogram into one native data object that is reused for all
       * of them and destroyed at the end.
       */
      @Nonnull
      public static RocksDbChunkStorageProvider.RocksDbStatistics snapshot(@Nonnull MemorySegment options) {
         long[] tickerValues = new long[RocksDbNative.STATISTICS_TICKERS.length];

         for (int i = 0; i < RocksDbNative.STATISTICS_TICKERS.length; i++) {
            tickerValues[i] = RocksDbNative.optionsStatisticsGetTickerCount(options, RocksDbNative.STATISTICS_TICKERS[i].type());
         }

         RocksDbChunkStorageProvider.RocksDbStatistics.HistogramSnapshot[] histogramValues = new RocksDbChunkStorageProvider.RocksDbStatistics.HistogramSnapshot[RocksDbNative.STATISTICS_HISTOGRAMS.length];
         MemorySegment data = RocksDbNative.statisticsHistogramDataCreate();

         try {
            for (int i = 0; i < RocksDbNative.STATISTICS_HISTOGRAMS.length; i++) {
               RocksDbNative.optionsStatisticsGetHistogramData(options, RocksDbNative.STATISTICS_HISTOGRAMS[i].type(), data);
               histogramValues[i] = RocksDbChunkStorageProvider.RocksDbStatistics.HistogramSnapshot.from(data);
            }
         } finally {
            RocksDbNative.statisticsHistogramDataDestroy(data);
         }

         return new RocksDbChunkStorageProvider.RocksDbStatistics(tickerValues, histogramValues);
      }

      @Override
      @Nonnull
      public MetricResults toMetricResults() {
         return METRICS_REGISTRY.toMetricResults(this);
      }

      /**
       * Metric names come from RocksDbNative's ticker and histogram lists; each getter reads the
       * same index of the snapshot arrays.
       */
      @Nonnull
      private static MetricsRegistry<RocksDbChunkStorageProvider.RocksDbStatistics> buildRegistry() {
         MetricsRegistry<RocksDbChunkStorageProvider.RocksDbStatistics> registry = new MetricsRegistry<>();

         for (int i = 0; i < RocksDbNative.STATISTICS_TICKERS.length; i++) {
            // Copied into an effectively final local so each lambda keeps its own index.
            int idx = i;
            registry = registry.register(RocksDbNative.STATISTICS_TICKERS[i].name(), s -> s.tickers[idx], Codec.LONG);
         }

         for (int i = 0; i < RocksDbNative.STATISTICS_HISTOGRAMS.length; i++) {
            int idx = i;
            registry = registry.register(RocksDbNative.STATISTICS_HISTOGRAMS[i].name(), s -> s.histograms[idx]);
         }

         return registry;
      }

      /**
       * Values copied out of the native histogram data when the snapshot is taken.
       */
      public static record HistogramSnapshot(
         long count, long sum, double average, double median, double p95, double p99, double max, double stdDev
      ) implements MetricProvider {
         @Nonnull
         public static final MetricsRegistry<RocksDbChunkStorageProvider.RocksDbStatistics.HistogramSnapshot> METRICS_REGISTRY = new MetricsRegistry<RocksDbChunkStorageProvider.RocksDbStatistics.HistogramSnapshot>()
            .register("Count", RocksDbChunkStorageProvider.RocksDbStatistics.HistogramSnapshot::count, Codec.LONG)
            .register("Sum", RocksDbChunkStorageProvider.RocksDbStatistics.HistogramSnapshot::sum, Codec.LONG)
            .register("Average", RocksDbChunkStorageProvider.RocksDbStatistics.HistogramSnapshot::average, Codec.DOUBLE)
            .register("Median", RocksDbChunkStorageProvider.RocksDbStatistics.HistogramSnapshot::median, Codec.DOUBLE)
            .register("P95", RocksDbChunkStorageProvider.RocksDbStatistics.HistogramSnapshot::p95, Codec.DOUBLE)
            .register("P99", RocksDbChunkStorageProvider.RocksDbStatistics.HistogramSnapshot::p99, Codec.DOUBLE)
            .register("Max", RocksDbChunkStorageProvider.RocksDbStatistics.HistogramSnapshot::max, Codec.DOUBLE)
            .register("StdDev", RocksDbChunkStorageProvider.RocksDbStatistics.HistogramSnapshot::stdDev, Codec.DOUBLE);

         @Nonnull
         public static RocksDbChunkStorageProvider.RocksDbStatistics.HistogramSnapshot from(@Nonnull MemorySegment data) {
            return new RocksDbChunkStorageProvider.RocksDbStatistics.HistogramSnapshot(
               RocksDbNative.statisticsHistogramDataGetCount(data),
               RocksDbNative.statisticsHistogramDataGetSum(data),
               RocksDbNative.statisticsHistogramDataGetAverage(data),
               RocksDbNative.statisticsHistogramDataGetMedian(data),
               RocksDbNative.statisticsHistogramDataGetP95(data),
               RocksDbNative.statisticsHistogramDataGetP99(data),
               RocksDbNative.statisticsHistogramDataGetMax(data),
               RocksDbNative.statisticsHistogramDataGetStdDev(data)
            );
         }

         @Override
         @Nonnull
         public MetricResults toMetricResults() {
            return METRICS_REGISTRY.toMetricResults(this);
         }
      }
   }

   /**
    * Point-in-time native properties of the database and of six data families, read on every
    * metric read; a property the database cannot report is -1.
    */
   public static record RocksDbStats(
      long blockCacheBytes,
      long blockCachePinnedBytes,
      long blockCacheCapacityBytes,
      long blobCacheBytes,
      long blobCachePinnedBytes,
      long blobCacheCapacityBytes,
      long backgroundErrors,
      long memTableFlushPending,
      long numRunningFlushes,
      long numSnapshots,
      long numLiveVersions,
      long isWriteStopped,
      long actualDelayedWriteRate,
      @Nonnull RocksDbChunkStorageProvider.RocksDbStats.ColumnFamilyStats chunks,
      @Nonnull RocksDbChunkStorageProvider.RocksDbStats.ColumnFamilyStats sections,
      @Nonnull RocksDbChunkStorageProvider.RocksDbStats.ColumnFamilyStats entityMembers,
      @Nonnull RocksDbChunkStorageProvider.RocksDbStats.ColumnFamilyStats entities,
      @Nonnull RocksDbChunkStorageProvider.RocksDbStats.ColumnFamilyStats heightmapNodes,
      @Nonnull RocksDbChunkStorageProvider.RocksDbStats.ColumnFamilyStats heightmapInternals
   ) implements MetricProvider {
      /**
       * Levels reported per family, matching the seven entries ColumnFamilyStats.snapshot reads.
       */
      public static final int LEVEL_COUNT = 7;
      @Nonnull
      public static final MetricsRegistry<RocksDbChunkStorageProvider.RocksDbStats> METRICS_REGISTRY = new MetricsRegistry<RocksDbChunkStorageProvider.RocksDbStats>()
         .register("BlockCacheBytes", RocksDbChunkStorageProvider.RocksDbStats::blockCacheBytes, Codec.LONG)
         .register("BlockCachePinnedBytes", RocksDbChunkStorageProvider.RocksDbStats::blockCachePinnedBytes, Codec.LONG)
         .register("BlockCacheCapacityBytes", RocksDbChunkStorageProvider.RocksDbStats::blockCacheCapacityBytes, Codec.LONG)
         .register("BlobCacheBytes", RocksDbChunkStorageProvider.RocksDbStats::blobCacheBytes, Codec.LONG)
         .register("BlobCachePinnedBytes", RocksDbChunkStorageProvider.RocksDbStats::blobCachePinnedBytes, Codec.LONG)
         .register("BlobCacheCapacityBytes", RocksDbChunkStorageProvider.RocksDbStats::blobCacheCapacityBytes, Codec.LONG)
         .register("BackgroundErrors", RocksDbChunkStorageProvider.RocksDbStats::backgroundErrors, Codec.LONG)
         .register("MemTableFlushPending", RocksDbChunkStorageProvider.RocksDbStats::memTableFlushPending, Codec.LONG)
         .register("NumRunningFlushes", RocksDbChunkStorageProvider.RocksDbStats::numRunningFlushes, Codec.LONG)
         .register("NumSnapshots", RocksDbChunkStorageProvider.RocksDbStats::numSnapshots, Codec.LONG)
         .register("NumLiveVersions", RocksDbChunkStorageProvider.RocksDbStats::numLiveVersions, Codec.LONG)
         .register("IsWriteStopped", RocksDbChunkStorageProvider.RocksDbStats::isWriteStopped, Codec.LONG)
         .register("ActualDelayedWriteRate", RocksDbChunkStorageProvider.RocksDbStats::actualDelayedWriteRate, Codec.LONG)
         .register("Chunks", RocksDbChunkStorageProvider.RocksDbStats::chunks)
         .register("Sections", RocksDbChunkStorageProvider.RocksDbStats::sections)
         .register("EntityMembers", RocksDbChunkStorageProvider.RocksDbStats::entityMembers)
         .register("Entities", RocksDbChunkStorageProvider.RocksDbStats::entities)
         .register("HeightmapNodes", RocksDbChunkStorageProvider.RocksDbStats::heightmapNodes)
         .register("HeightmapInternals", RocksDbChunkStorageProvider.RocksDbStats::heightmapInternals);

      @Nonnull
      public static RocksDbChunkStorageProvider.RocksDbStats snapshot(@Nonnull RocksDbChunkStorageProvider.RocksDbResource resource) {
         MemorySegment db = resource.db;

         try (Arena arena = Arena.ofConfined()) {
            return new RocksDbChunkStorageProvider.RocksDbStats(
               getLongDb(arena, db, "rocksdb.block-cache-usage"),
               getLongDb(arena, db, "rocksdb.block-cache-pinned-usage"),
               getLongDb(arena, db, "rocksdb.block-cache-capacity"),
               RocksDbChunkStorageProvider.RocksDbStats.ColumnFamilyStats.getLongCf(arena, db, resource.chunkColumn, "rocksdb.blob-cache-usage"),
               RocksDbChunkStorageProvider.RocksDbStats.ColumnFamilyStats.getLongCf(arena, db, resource.chunkColumn, "rocksdb.blob-cache-pinned-usage"),
               RocksDbChunkStorageProvider.RocksDbStats.ColumnFamilyStats.getLongCf(
                  arena, db, resource.chunkColumn, "rocksdb.blob-cache-capacity"
               ),
               getLongDb(arena, db, "rocksdb.background-errors"),
               getLongDb(arena, db, "rocksdb.mem-table-flush-pending"),
               getLongDb(arena, db, "rocksdb.num-running-flushes"),
               getLongDb(arena, db, "rocksdb.num-snapshots"),
               getLongDb(arena, db, "rocksdb.num-live-versions"),
               getLongDb(arena, db, "rocksdb.is-write-stopped"),
               getLongDb(arena, db, "rocksdb.actual-delayed-write-rate"),
               RocksDbChunkStorageProvider.RocksDbStats.ColumnFamilyStats.snapshot(arena, db, resource.chunkColumn),
               RocksDbChunkStorageProvider.RocksDbStats.ColumnFamilyStats.snapshot(arena, db, resource.sectionColumn),
               RocksDbChunkStorageProvider.RocksDbStats.ColumnFamilyStats.snapshot(arena, db, resource.entityMemberColumn),
               RocksDbChunkStorageProvider.RocksDbStats.ColumnFamilyStats.snapshot(arena, db, resource.entityColumn),
               RocksDbChunkStorageProvider.RocksDbStats.ColumnFamilyStats.snapshot(arena, db, resource.heightmapNodeColumn),
               RocksDbChunkStorageProvider.RocksDbStats.ColumnFamilyStats.snapshot(arena, db, resource.heightmapInternalColumn)
            );
         }
      }

      @Nonnull
      @Override
      public MetricResults toMetricResults() {
         return METRICS_REGISTRY.toMetricResults(this);
      }

      /**
       * Integer database property, or -1 when propertyInt returns nonzero.
       */
      private static long getLongDb(@Nonnull Arena arena, @Nonnull MemorySegment db, @Nonnull String prop) {
         MemorySegment name = arena.allocateFrom(prop);
         MemorySegment out = arena.allocate(java.lang.foreign.ValueLayout.JAVA_LONG);
         return RocksDbNative.propertyInt(db, name, out) == 0 ? out.get(java.lang.foreign.ValueLayout.JAVA_LONG, 0L) : -1L;
      }

      /**
       * Integer properties of one family, plus the file count of each of levels 0 to 6.
       */
      public static record ColumnFamilyStats(
         long estimateNumKeys,
         long estimateLiveDataBytes,
         long totalSstFilesBytes,
         long liveSstFilesBytes,
         long numBlobFiles,
         long totalBlobFilesBytes,
         long liveBlobFilesBytes,
         long memTableBytes,
         long allMemTableBytes,
         long numImmutableMemTable,
         long compactionPending,
         long numRunningCompactions,
         long pendingCompactionBytes,
         @Nonnull long[] filesPerLevel
      ) implements MetricProvider {
         @Nonnull
         public static final MetricsRegistry<RocksDbChunkStorageProvider.RocksDbStats.ColumnFamilyStats> METRICS_REGISTRY = new MetricsRegistry<RocksDbChunkStorageProvider.RocksDbStats.ColumnFamilyStats>()
            .register("EstimateNumKeys", RocksDbChunkStorageProvider.RocksDbStats.ColumnFamilyStats::estimateNumKeys, Codec.LONG)
            .register("EstimateLiveDataBytes", RocksDbChunkStorageProvider.RocksDbStats.ColumnFamilyStats::estimateLiveDataBytes, Codec.LONG)
            .register("TotalSstFilesBytes", RocksDbChunkStorageProvider.RocksDbStats.ColumnFamilyStats::totalSstFilesBytes, Codec.LONG)
            .register("LiveSstFilesBytes", RocksDbChunkStorageProvider.RocksDbStats.ColumnFamilyStats::liveSstFilesBytes, Codec.LONG)
            .register("NumBlobFiles", RocksDbChunkStorageProvider.RocksDbStats.ColumnFamilyStats::numBlobFiles, Codec.LONG)
            .register("TotalBlobFilesBytes", RocksDbChunkStorageProvider.RocksDbStats.ColumnFamilyStats::totalBlobFilesBytes, Codec.LONG)
            .register("LiveBlobFilesBytes", RocksDbChunkStorageProvider.RocksDbStats.ColumnFamilyStats::liveBlobFilesBytes, Codec.LONG)
            .register("MemTableBytes", RocksDbChunkStorageProvider.RocksDbStats.ColumnFamilyStats::memTableBytes, Codec.LONG)
            .register("AllMemTableBytes", RocksDbChunkStorageProvider.RocksDbStats.ColumnFamilyStats::allMemTableBytes, Codec.LONG)
            .register("NumImmutableMemTable", RocksDbChunkStorageProvider.RocksDbStats.ColumnFamilyStats::numImmutableMemTable, Codec.LONG)
            .register("CompactionPending", RocksDbChunkStorageProvider.RocksDbStats.ColumnFamilyStats::compactionPending, Codec.LONG)
            .register("NumRunningCompactions", RocksDbChunkStorageProvider.RocksDbStats.ColumnFamilyStats::numRunningCompactions, Codec.LONG)
            .register("PendingCompactionBytes", RocksDbChunkStorageProvider.RocksDbStats.ColumnFamilyStats::pendingCompactionBytes, Codec.LONG)
            .register("FilesPerLevel", RocksDbChunkStorageProvider.RocksDbStats.ColumnFamilyStats::filesPerLevel, Codec.LONG_ARRAY);

         @Nonnull
         public static RocksDbChunkStorageProvider.RocksDbStats.ColumnFamilyStats snapshot(
            @Nonnull Arena arena, @Nonnull MemorySegment db, @Nonnull MemorySegment cf
         ) {
            long[] perLevel = new long[7];

            for (int i = 0; i < perLevel.length; i++) {
               // Level file counts come from a string property, e.g. rocksdb.num-files-at-level0,
               // parsed to a long.
               perLevel[i] = getStringLongCf(arena, db, cf, "rocksdb.num-files-at-level" + i);
            }

            return new RocksDbChunkStorageProvider.RocksDbStats.ColumnFamilyStats(
               getLongCf(arena, db, cf, "rocksdb.estimate-num-keys"),
               getLongCf(arena, db, cf, "rocksdb.estimate-live-data-size"),
               getLongCf(arena, db, cf, "rocksdb.total-sst-files-size"),
               getLongCf(arena, db, cf, "rocksdb.live-sst-files-size"),
               getLongCf(arena, db, cf, "rocksdb.num-blob-files"),
               getLongCf(arena, db, cf, "rocksdb.total-blob-file-size"),
               getLongCf(arena, db, cf, "rocksdb.live-blob-file-size"),
               getLongCf(arena, db, cf, "rocksdb.cur-size-all-mem-tables"),
               getLongCf(arena, db, cf, "rocksdb.size-all-mem-tables"),
               getLongCf(arena, db, cf, "rocksdb.num-immutable-mem-table"),
               getLongCf(arena, db, cf, "rocksdb.compaction-pending"),
               getLongCf(arena, db, cf, "rocksdb.num-running-compactions"),
               getLongCf(arena, db, cf, "rocksdb.estimate-pending-compaction-bytes"),
               perLevel
            );
         }

         @Nonnull
         @Override
         public MetricResults toMetricResults() {
            return METRICS_REGISTRY.toMetricResults(this);
         }

         private static long getLongCf(@Nonnull Arena arena, @Nonnull MemorySegment db, @Nonnull MemorySegment cf, @Nonnull String prop) {
            MemorySegment name = arena.allocateFrom(prop);
            MemorySegment out = arena.allocate(java.lang.foreign.ValueLayout.JAVA_LONG);
            return RocksDbNative.propertyIntCf(db, cf, name, out) == 0 ? out.get(java.lang.foreign.ValueLayout.JAVA_LONG, 0L) : -1L;
         }

         /**
          * Reads a string property, frees the native string in every case, and returns -1 when the
          * property is missing or not a number.
          */
         private static long getStringLongCf(@Nonnull Arena arena, @Nonnull MemorySegment db, @Nonnull MemorySegment cf, @Nonnull String prop) {
            MemorySegment name = arena.allocateFrom(prop);
            MemorySegment value = RocksDbNative.propertyValueCf(db, cf, name);
            if (value.equals(MemorySegment.NULL)) {
               return -1L;
            }

            try {
               return Long.parseLong(value.reinterpret(Long.MAX_VALUE).getString(0L).trim());
            } catch (NumberFormatException e) {
               return -1L;
            } finally {
               RocksDbNative.free(value);
            }
         }
      }
   }
}
