/*
 * Every binding takes the same path. Class initialization loads the native library, and bind looks
 * up the rocksdb_-prefixed symbol and makes a downcall handle from the layouts below. Each public
 * method calls its handle with invokeExact and sends any Throwable through rethrow. The create
 * functions and the open calls return native objects that the caller owns and must release with
 * the matching destroy, close or free call; these MemorySegment values are bare pointers with no
 * size or lifetime tracking. Calls that take errPtr report native failures through that slot
 * instead of throwing, so the caller checks it with consumeError after each such call.
 */
package com.hypixel.hytale.lib.rocksdb;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.rocksdb.RocksDB;

/**
 * Binds the functions of RocksDB's C API (rocksdb/c.h) that the storage code calls, through
 * java.lang.foreign. The native library is the one shipped in the rocksdbjni jar, which exports
 * the C API next to its JNI entry points; rocksdbjni extracts and loads it. Each method calls the
 * C function of the same name; a boolean stands for an unsigned char flag, and errPtr is a char**
 * slot that the call fills with an error message to be read with {@link #consumeError}.
 */
public final class RocksDbNative {
   /**
    * C pointers and size_t map to Java's address layout and to a 64-bit long, so size_t arguments
    * and results are Java longs.
    */
   public static final AddressLayout C_POINTER = ValueLayout.ADDRESS;
   public static final ValueLayout.OfLong C_SIZE_T = ValueLayout.JAVA_LONG;

   /**
    * A ticker or histogram of RocksDB's statistics: its metric name and its value in RocksDB's
    * Tickers or Histograms enum.
    */
   public record Statistic(@Nonnull String name, int type) {
   }

   /**
    * Each name goes with the type number passed to optionsStatisticsGetTickerCount; the histogram
    * list below pairs with optionsStatisticsGetHistogramData in the same way.
    */
   public static final Statistic[] STATISTICS_TICKERS = {new Statistic("BlockCacheMiss", 0), new Statistic("BlockCacheHit", 1)};
   public static final Statistic[] STATISTICS_HISTOGRAMS = {
      new Statistic("DbGet", 0), new Statistic("DbWrite", 1), new Statistic("CompactionTime", 2)
   };

   /**
    * Short aliases that keep the bind calls readable. UCHAR is one signed Java byte, so C flags
    * are passed as 0 or 1.
    */
   private static final AddressLayout PTR = C_POINTER;
   private static final ValueLayout.OfLong SIZE = C_SIZE_T;
   private static final ValueLayout.OfInt INT = ValueLayout.JAVA_INT;
   private static final ValueLayout.OfByte UCHAR = ValueLayout.JAVA_BYTE;
   private static final ValueLayout.OfDouble DOUBLE = ValueLayout.JAVA_DOUBLE;
   /**
    * Must stay above the handle fields: static fields initialize in textual order and bind reads
    * LOOKUP, so moving this field down would leave it null during binding.
    */
   private static final SymbolLookup LOOKUP = load();

   /**
    * Every handle is bound eagerly during class initialization. One symbol missing from the
    * library raises UnsatisfiedLinkError there, and this class then cannot be initialized at all.
    */
   private static final MethodHandle BLOCK_BASED_OPTIONS_CREATE = bind("block_based_options_create", PTR);
   private static final MethodHandle BLOCK_BASED_OPTIONS_DESTROY = bind("block_based_options_destroy", null, PTR);
   private static final MethodHandle BLOCK_BASED_OPTIONS_SET_BLOCK_CACHE = bind("block_based_options_set_block_cache", null, PTR, PTR);
   private static final MethodHandle BLOCK_BASED_OPTIONS_SET_FILTER_POLICY = bind("block_based_options_set_filter_policy", null, PTR, PTR);
   private static final MethodHandle BLOCK_BASED_OPTIONS_SET_INDEX_TYPE = bind("block_based_options_set_index_type", null, PTR, INT);
   private static final MethodHandle BLOCK_BASED_OPTIONS_SET_OPTIMIZE_FILTERS_FOR_MEMORY = bind("block_based_options_set_optimize_filters_for_memory", null, PTR, UCHAR);
   private static final MethodHandle CACHE_DESTROY = bind("cache_destroy", null, PTR);
   private static final MethodHandle CACHE_CREATE_LRU = bind("cache_create_lru", PTR, SIZE);
   private static final MethodHandle CLOSE = bind("close", null, PTR);
   private static final MethodHandle COLUMN_FAMILY_HANDLE_DESTROY = bind("column_family_handle_destroy", null, PTR);
   private static final MethodHandle COMPACT_RANGE_CF_OPT = bind("compact_range_cf_opt", null, PTR, PTR, PTR, PTR, SIZE, PTR, SIZE);
   private static final MethodHandle COMPACTOPTIONS_CREATE = bind("compactoptions_create", PTR);
   private static final MethodHandle COMPACTOPTIONS_DESTROY = bind("compactoptions_destroy", null, PTR);
   private static final MethodHandle COMPACTOPTIONS_SET_BOTTOMMOST_LEVEL_COMPACTION = bind("compactoptions_set_bottommost_level_compaction", null, PTR, UCHAR);
   private static final MethodHandle CONTINUE_BACKGROUND_WORK = bind("continue_background_work", null, PTR, PTR);
   private static final MethodHandle CREATE_ITERATOR_CF = bind("create_iterator_cf", PTR, PTR, PTR, PTR);
   private static final MethodHandle DISABLE_MANUAL_COMPACTION = bind("disable_manual_compaction", null, PTR);
   private static final MethodHandle FILTERPOLICY_CREATE_BLOOM_FULL = bind("filterpolicy_create_bloom_full", PTR, DOUBLE);
   private static final MethodHandle FLUSH_CFS = bind("flush_cfs", null, PTR, PTR, PTR, INT, PTR);
   private static final MethodHandle FLUSH_WAL = bind("flush_wal", null, PTR, UCHAR, PTR);
   private static final MethodHandle FLUSHOPTIONS_DESTROY = bind("flushoptions_destroy", null, PTR);
   private static final MethodHandle FLUSHOPTIONS_CREATE = bind("flushoptions_create", PTR);
   private static final MethodHandle FLUSHOPTIONS_SET_WAIT = bind("flushoptions_set_wait", null, PTR, UCHAR);
   private static final MethodHandle FREE = bind("free", null, PTR);
   private static final MethodHandle GET_CF = bind("get_cf", PTR, PTR, PTR, PTR, PTR, SIZE, PTR, PTR);
   private static final MethodHandle ITER_DESTROY = bind("iter_destroy", null, PTR);
   private static final MethodHandle ITER_GET_ERROR = bind("iter_get_error", null, PTR, PTR);
   private static final MethodHandle ITER_KEY = bind("iter_key", PTR, PTR, PTR);
   private static final MethodHandle ITER_NEXT = bind("iter_next", null, PTR);
   private static final MethodHandle ITER_SEEK = bind("iter_seek", null, PTR, PTR, SIZE);
   private static final MethodHandle ITER_SEEK_TO_FIRST = bind("iter_seek_to_first", null, PTR);
   private static final MethodHandle ITER_VALID = bind("iter_valid", UCHAR, PTR);
   private static final MethodHandle ITER_VALUE = bind("iter_value", PTR, PTR, PTR);
   private static final MethodHandle LIST_COLUMN_FAMILIES = bind("list_column_families", PTR, PTR, PTR, PTR, PTR);
   private static final MethodHandle LIST_COLUMN_FAMILIES_DESTROY = bind("list_column_families_destroy", null, PTR, SIZE);
   private static final MethodHandle MULTI_GET_CF = bind("multi_get_cf", null, PTR, PTR, PTR, SIZE, PTR, PTR, PTR, PTR, PTR);
   private static final MethodHandle OPEN_COLUMN_FAMILIES = bind("open_column_families", PTR, PTR, PTR, INT, PTR, PTR, PTR, PTR);
   private static final MethodHandle OPEN_FOR_READ_ONLY_COLUMN_FAMILIES = bind(
      "open_for_read_only_column_families", PTR, PTR, PTR, INT, PTR, PTR, PTR, UCHAR, PTR
   );
   private static final MethodHandle OPTIONS_CREATE = bind("options_create", PTR);
   private static final MethodHandle OPTIONS_DESTROY = bind("options_destroy", null, PTR);
   private static final MethodHandle OPTIONS_ENABLE_STATISTICS = bind("options_enable_statistics", null, PTR);
   private static final MethodHandle OPTIONS_GET_NUM_LEVELS = bind("options_get_num_levels", INT, PTR);
   private static final MethodHandle OPTIONS_OPTIMIZE_LEVEL_STYLE_COMPACTION = bind("options_optimize_level_style_compaction", null, PTR, SIZE);
   private static final MethodHandle OPTIONS_SET_BLOB_CACHE = bind("options_set_blob_cache", null, PTR, PTR);
   private static final MethodHandle OPTIONS_SET_BLOB_COMPACTION_READAHEAD_SIZE = bind("options_set_blob_compaction_readahead_size", null, PTR, SIZE);
   private static final MethodHandle OPTIONS_SET_BLOB_COMPRESSION_TYPE = bind("options_set_blob_compression_type", null, PTR, INT);
   private static final MethodHandle OPTIONS_SET_BLOB_GC_AGE_CUTOFF = bind("options_set_blob_gc_age_cutoff", null, PTR, DOUBLE);
   private static final MethodHandle OPTIONS_SET_BLOB_GC_FORCE_THRESHOLD = bind("options_set_blob_gc_force_threshold", null, PTR, DOUBLE);
   private static final MethodHandle OPTIONS_SET_BLOCK_BASED_TABLE_FACTORY = bind("options_set_block_based_table_factory", null, PTR, PTR);
   private static final MethodHandle OPTIONS_SET_COMPACTION_PRI = bind("options_set_compaction_pri", null, PTR, INT);
   private static final MethodHandle OPTIONS_SET_COMPACTION_STYLE = bind("options_set_compaction_style", null, PTR, INT);
   private static final MethodHandle OPTIONS_SET_COMPRESSION_PER_LEVEL = bind("options_set_compression_per_level", null, PTR, PTR, SIZE);
   private static final MethodHandle OPTIONS_SET_CREATE_IF_MISSING = bind("options_set_create_if_missing", null, PTR, UCHAR);
   private static final MethodHandle OPTIONS_SET_PARANOID_CHECKS = bind("options_set_paranoid_checks", null, PTR, UCHAR);
   private static final MethodHandle OPTIONS_SET_CREATE_MISSING_COLUMN_FAMILIES = bind("options_set_create_missing_column_families", null, PTR, UCHAR);
   private static final MethodHandle OPTIONS_SET_ENABLE_BLOB_FILES = bind("options_set_enable_blob_files", null, PTR, UCHAR);
   private static final MethodHandle OPTIONS_SET_ENABLE_BLOB_GC = bind("options_set_enable_blob_gc", null, PTR, UCHAR);
   private static final MethodHandle OPTIONS_SET_LEVEL_COMPACTION_DYNAMIC_LEVEL_BYTES = bind("options_set_level_compaction_dynamic_level_bytes", null, PTR, UCHAR);
   private static final MethodHandle OPTIONS_SET_MIN_BLOB_SIZE = bind("options_set_min_blob_size", null, PTR, SIZE);
   private static final MethodHandle OPTIONS_SET_PREFIX_EXTRACTOR = bind("options_set_prefix_extractor", null, PTR, PTR);
   private static final MethodHandle OPTIONS_STATISTICS_GET_HISTOGRAM_DATA = bind("options_statistics_get_histogram_data", null, PTR, INT, PTR);
   private static final MethodHandle OPTIONS_STATISTICS_GET_TICKER_COUNT = bind("options_statistics_get_ticker_count", SIZE, PTR, INT);
   private static final MethodHandle PAUSE_BACKGROUND_WORK = bind("pause_background_work", null, PTR, PTR);
   private static final MethodHandle PROPERTY_INT = bind("property_int", INT, PTR, PTR, PTR);
   private static final MethodHandle PROPERTY_INT_CF = bind("property_int_cf", INT, PTR, PTR, PTR, PTR);
   private static final MethodHandle PROPERTY_VALUE_CF = bind("property_value_cf", PTR, PTR, PTR, PTR);
   private static final MethodHandle READOPTIONS_CREATE = bind("readoptions_create", PTR);
   private static final MethodHandle READOPTIONS_DESTROY = bind("readoptions_destroy", null, PTR);
   private static final MethodHandle READOPTIONS_SET_ITERATE_UPPER_BOUND = bind("readoptions_set_iterate_upper_bound", null, PTR, PTR, SIZE);
   private static final MethodHandle READOPTIONS_SET_TOTAL_ORDER_SEEK = bind("readoptions_set_total_order_seek", null, PTR, UCHAR);
   private static final MethodHandle SLICETRANSFORM_CREATE_FIXED_PREFIX = bind("slicetransform_create_fixed_prefix", PTR, SIZE);
   private static final MethodHandle STATISTICS_HISTOGRAM_DATA_CREATE = bind("statistics_histogram_data_create", PTR);
   private static final MethodHandle STATISTICS_HISTOGRAM_DATA_DESTROY = bind("statistics_histogram_data_destroy", null, PTR);
   private static final MethodHandle STATISTICS_HISTOGRAM_DATA_GET_AVERAGE = bind("statistics_histogram_data_get_average", DOUBLE, PTR);
   private static final MethodHandle STATISTICS_HISTOGRAM_DATA_GET_COUNT = bind("statistics_histogram_data_get_count", SIZE, PTR);
   private static final MethodHandle STATISTICS_HISTOGRAM_DATA_GET_MAX = bind("statistics_histogram_data_get_max", DOUBLE, PTR);
   private static final MethodHandle STATISTICS_HISTOGRAM_DATA_GET_MEDIAN = bind("statistics_histogram_data_get_median", DOUBLE, PTR);
   private static final MethodHandle STATISTICS_HISTOGRAM_DATA_GET_P95 = bind("statistics_histogram_data_get_p95", DOUBLE, PTR);
   private static final MethodHandle STATISTICS_HISTOGRAM_DATA_GET_P99 = bind("statistics_histogram_data_get_p99", DOUBLE, PTR);
   private static final MethodHandle STATISTICS_HISTOGRAM_DATA_GET_STD_DEV = bind("statistics_histogram_data_get_std_dev", DOUBLE, PTR);
   private static final MethodHandle STATISTICS_HISTOGRAM_DATA_GET_SUM = bind("statistics_histogram_data_get_sum", SIZE, PTR);
   private static final MethodHandle WRITE = bind("write", null, PTR, PTR, PTR, PTR);
   private static final MethodHandle WRITEBATCH_CLEAR = bind("writebatch_clear", null, PTR);
   private static final MethodHandle WRITEBATCH_CREATE = bind("writebatch_create", PTR);
   private static final MethodHandle WRITEBATCH_DELETE_CF = bind("writebatch_delete_cf", null, PTR, PTR, PTR, SIZE);
   private static final MethodHandle WRITEBATCH_DELETE_RANGE_CF = bind("writebatch_delete_range_cf", null, PTR, PTR, PTR, SIZE, PTR, SIZE);
   private static final MethodHandle WRITEBATCH_DESTROY = bind("writebatch_destroy", null, PTR);
   private static final MethodHandle WRITEBATCH_PUT_CF = bind("writebatch_put_cf", null, PTR, PTR, PTR, SIZE, PTR, SIZE);
   private static final MethodHandle WRITEOPTIONS_CREATE = bind("writeoptions_create", PTR);
   private static final MethodHandle WRITEOPTIONS_DESTROY = bind("writeoptions_destroy", null, PTR);

   @Nonnull
   public static MemorySegment blockBasedOptionsCreate() {
      // invokeExact needs the call-site type to match the descriptor exactly, hence the
      // (MemorySegment) cast; without it the call fails at run time with WrongMethodTypeException.
      try { return (MemorySegment) BLOCK_BASED_OPTIONS_CREATE.invokeExact(); } catch (Throwable t) { throw rethrow(t); }
   }

   public static void blockBasedOptionsDestroy(@Nonnull MemorySegment options) {
      // Frees the native options object; the segment must not be used afterwards.
      try { BLOCK_BASED_OPTIONS_DESTROY.invokeExact(options); } catch (Throwable t) { throw rethrow(t); }
   }

   public static void blockBasedOptionsSetBlockCache(@Nonnull MemorySegment options, @Nonnull MemorySegment cache) {
      // Both segments are native objects from this class; the cache comes from cacheCreateLru.
      try { BLOCK_BASED_OPTIONS_SET_BLOCK_CACHE.invokeExact(options, cache); } catch (Throwable t) { throw rethrow(t); }
   }

   public static void blockBasedOptionsSetFilterPolicy(@Nonnull MemorySegment options, @Nonnull MemorySegment policy) {
      // policy is a filter policy, such as one made by filterpolicyCreateBloomFull.
      try { BLOCK_BASED_OPTIONS_SET_FILTER_POLICY.invokeExact(options, policy); } catch (Throwable t) { throw rethrow(t); }
   }

   public static void blockBasedOptionsSetIndexType(@Nonnull MemorySegment options, int type) {
      // The int goes to C unchanged as an enum value; nothing checks its range on the Java side.
      try { BLOCK_BASED_OPTIONS_SET_INDEX_TYPE.invokeExact(options, type); } catch (Throwable t) { throw rethrow(t); }
   }

   public static void blockBasedOptionsSetOptimizeFiltersForMemory(@Nonnull MemorySegment options, boolean value) {
      // Goes through setFlag, which turns the boolean into a 0 or 1 byte.
      setFlag(BLOCK_BASED_OPTIONS_SET_OPTIMIZE_FILTERS_FOR_MEMORY, options, value);
   }

   public static void cacheDestroy(@Nonnull MemorySegment cache) {
      try { CACHE_DESTROY.invokeExact(cache); } catch (Throwable t) { throw rethrow(t); }
   }

   @Nonnull
   public static MemorySegment cacheCreateLru(long capacity) {
      // capacity is the cache size in bytes, passed as size_t; the cache is released with
      // cacheDestroy.
      try { return (MemorySegment) CACHE_CREATE_LRU.invokeExact(capacity); } catch (Throwable t) { throw rethrow(t); }
   }

   public static void close(@Nonnull MemorySegment db) {
      // Closes the database and frees its handle, which then points at released memory.
      try { CLOSE.invokeExact(db); } catch (Throwable t) { throw rethrow(t); }
   }

   public static void columnFamilyHandleDestroy(@Nonnull MemorySegment handle) {
      // Releases a handle written to handlesOut by an open call; the column family's data is not
      // affected.
      try { COLUMN_FAMILY_HANDLE_DESTROY.invokeExact(handle); } catch (Throwable t) { throw rethrow(t); }
   }

   public static void compactRangeCfOpt(
      @Nonnull MemorySegment db,
      @Nonnull MemorySegment column,
      @Nonnull MemorySegment options,
      @Nonnull MemorySegment start,
      long startLen,
      @Nonnull MemorySegment limit,
      long limitLen
   ) {
      try {
         // startLen and limitLen are the byte lengths of the start and limit keys, passed as
         // size_t.
         COMPACT_RANGE_CF_OPT.invokeExact(db, column, options, start, startLen, limit, limitLen);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   @Nonnull
   public static MemorySegment compactoptionsCreate() {
      // Creates the options taken by compactRangeCfOpt; they are released with
      // compactoptionsDestroy.
      try { return (MemorySegment) COMPACTOPTIONS_CREATE.invokeExact(); } catch (Throwable t) { throw rethrow(t); }
   }

   public static void compactoptionsDestroy(@Nonnull MemorySegment options) {
      try { COMPACTOPTIONS_DESTROY.invokeExact(options); } catch (Throwable t) { throw rethrow(t); }
   }

   public static void compactoptionsSetBottommostLevelCompaction(@Nonnull MemorySegment options, byte value) {
      try {
         // The byte is passed through as given and is not reduced to 0 or 1 like the values of the
         // setFlag setters.
         COMPACTOPTIONS_SET_BOTTOMMOST_LEVEL_COMPACTION.invokeExact(options, value);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   public static void continueBackgroundWork(@Nonnull MemorySegment db, @Nonnull MemorySegment errPtr) {
      // Resumes the background work stopped by pauseBackgroundWork; a failure lands in errPtr
      // instead of being thrown.
      try { CONTINUE_BACKGROUND_WORK.invokeExact(db, errPtr); } catch (Throwable t) { throw rethrow(t); }
   }

   @Nonnull
   public static MemorySegment createIteratorCf(
      @Nonnull MemorySegment db, @Nonnull MemorySegment options, @Nonnull MemorySegment column
   ) {
      try {
         // The new iterator has no position until iterSeek or iterSeekToFirst is called, and it is
         // released with iterDestroy.
         return (MemorySegment) CREATE_ITERATOR_CF.invokeExact(db, options, column);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   public static void disableManualCompaction(@Nonnull MemorySegment db) {
      // Makes manual compactions, such as those started by compactRangeCfOpt, stop and not start
      // again.
      try { DISABLE_MANUAL_COMPACTION.invokeExact(db); } catch (Throwable t) { throw rethrow(t); }
   }

   @Nonnull
   public static MemorySegment filterpolicyCreateBloomFull(double bitsPerKey) {
      try {
         // bitsPerKey sets the Bloom filter's bits per key: more bits lower the false-positive
         // rate and cost more memory.
         return (MemorySegment) FILTERPOLICY_CREATE_BLOOM_FULL.invokeExact(bitsPerKey);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   public static void flushCfs(
      @Nonnull MemorySegment db,
      @Nonnull MemorySegment options,
      @Nonnull MemorySegment columns,
      int count,
      @Nonnull MemorySegment errPtr
   ) {
      // columns points to an array of count column family handles; count is a C int here, not a
      // size_t.
      try { FLUSH_CFS.invokeExact(db, options, columns, count, errPtr); } catch (Throwable t) { throw rethrow(t); }
   }

   public static void flushWal(@Nonnull MemorySegment db, boolean sync, @Nonnull MemorySegment errPtr) {
      // The flag is built inline as a byte because FLUSH_WAL is bound with UCHAR and invokeExact
      // will not convert a boolean.
      try { FLUSH_WAL.invokeExact(db, sync ? (byte) 1 : (byte) 0, errPtr); } catch (Throwable t) { throw rethrow(t); }
   }

   public static void flushoptionsDestroy(@Nonnull MemorySegment options) {
      try { FLUSHOPTIONS_DESTROY.invokeExact(options); } catch (Throwable t) { throw rethrow(t); }
   }

   @Nonnull
   public static MemorySegment flushoptionsCreate() {
      // These options carry the wait flag set by flushoptionsSetWait and are passed to flushCfs.
      try { return (MemorySegment) FLUSHOPTIONS_CREATE.invokeExact(); } catch (Throwable t) { throw rethrow(t); }
   }

   public static void flushoptionsSetWait(@Nonnull MemorySegment options, boolean value) {
      // With wait set, flushCfs returns only after the flush has finished.
      setFlag(FLUSHOPTIONS_SET_WAIT, options, value);
   }

   public static void free(@Nonnull MemorySegment ptr) {
      // Releases memory that RocksDB allocated for the caller, such as values from getCf and
      // strings from propertyValueCf; consumeError already frees error messages itself.
      try { FREE.invokeExact(ptr); } catch (Throwable t) { throw rethrow(t); }
   }

   @Nonnull
   public static MemorySegment getCf(
      @Nonnull MemorySegment db,
      @Nonnull MemorySegment options,
      @Nonnull MemorySegment column,
      @Nonnull MemorySegment key,
      long keyLen,
      @Nonnull MemorySegment valueLenOut,
      @Nonnull MemorySegment errPtr
   ) {
      try {
         // Returns a newly allocated value buffer and writes its length to the size_t slot
         // valueLenOut. A missing key returns NULL, and a failed lookup also returns NULL but sets
         // errPtr, so check the slot before treating NULL as absent. A non-NULL result must be
         // released with free.
         return (MemorySegment) GET_CF.invokeExact(db, options, column, key, keyLen, valueLenOut, errPtr);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   public static void iterDestroy(@Nonnull MemorySegment iter) {
      // Releases the iterator; key and value pointers read from it become invalid.
      try { ITER_DESTROY.invokeExact(iter); } catch (Throwable t) { throw rethrow(t); }
   }

   public static void iterGetError(@Nonnull MemorySegment iter, @Nonnull MemorySegment errPtr) {
      // Fills errPtr when the iterator stopped because of an error; check it once iterValid turns
      // false to tell an error from the end of the data.
      try { ITER_GET_ERROR.invokeExact(iter, errPtr); } catch (Throwable t) { throw rethrow(t); }
   }

   @Nonnull
   public static MemorySegment iterKey(@Nonnull MemorySegment iter, @Nonnull MemorySegment lenOut) {
      // The pointer refers to the iterator's own buffer and stays valid only until the iterator
      // moves; the key length goes into lenOut, and the pointer must not be freed.
      try { return (MemorySegment) ITER_KEY.invokeExact(iter, lenOut); } catch (Throwable t) { throw rethrow(t); }
   }

   public static void iterNext(@Nonnull MemorySegment iter) {
      // Call only while iterValid is true.
      try { ITER_NEXT.invokeExact(iter); } catch (Throwable t) { throw rethrow(t); }
   }

   public static void iterSeek(@Nonnull MemorySegment iter, @Nonnull MemorySegment key, long keyLen) {
      // Positions the iterator at the first key at or after the given key.
      try { ITER_SEEK.invokeExact(iter, key, keyLen); } catch (Throwable t) { throw rethrow(t); }
   }

   public static void iterSeekToFirst(@Nonnull MemorySegment iter) {
      // Positions the iterator at the smallest key of the column family it was created on.
      try { ITER_SEEK_TO_FIRST.invokeExact(iter); } catch (Throwable t) { throw rethrow(t); }
   }

   public static boolean iterValid(@Nonnull MemorySegment iter) {
      // The C function returns an unsigned char, read here as a byte; any nonzero value means the
      // iterator is on an entry.
      try { return (byte) ITER_VALID.invokeExact(iter) != 0; } catch (Throwable t) { throw rethrow(t); }
   }

   @Nonnull
   public static MemorySegment iterValue(@Nonnull MemorySegment iter, @Nonnull MemorySegment lenOut) {
      // Follows the same lifetime rule as iterKey.
      try { return (MemorySegment) ITER_VALUE.invokeExact(iter, lenOut); } catch (Throwable t) { throw rethrow(t); }
   }

   @Nonnull
   public static MemorySegment listColumnFamilies(
      @Nonnull MemorySegment options, @Nonnull MemorySegment path, @Nonnull MemorySegment lenOut, @Nonnull MemorySegment errPtr
   ) {
      try {
         // Returns a char** array of column family names with their count in the size_t slot
         // lenOut, or NULL with errPtr set. Release the array with listColumnFamiliesDestroy and
         // that count.
         return (MemorySegment) LIST_COLUMN_FAMILIES.invokeExact(options, path, lenOut, errPtr);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   public static void listColumnFamiliesDestroy(@Nonnull MemorySegment list, long length) {
      // length must be the count that listColumnFamilies wrote, because that many names are freed
      // along with the array.
      try { LIST_COLUMN_FAMILIES_DESTROY.invokeExact(list, length); } catch (Throwable t) { throw rethrow(t); }
   }

   public static void multiGetCf(
      @Nonnull MemorySegment db,
      @Nonnull MemorySegment options,
      @Nonnull MemorySegment columns,
      long count,
      @Nonnull MemorySegment keys,
      @Nonnull MemorySegment keyLens,
      @Nonnull MemorySegment values,
      @Nonnull MemorySegment valueLens,
      @Nonnull MemorySegment errs
   ) {
      try {
         // Every array holds count entries. The inputs are a column handle, a key pointer and a
         // key length for each lookup; the outputs are a value pointer, a value length and an
         // error for each lookup. Each non-NULL value and error must be freed.
         MULTI_GET_CF.invokeExact(db, options, columns, count, keys, keyLens, values, valueLens, errs);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   @Nonnull
   public static MemorySegment openColumnFamilies(
      @Nonnull MemorySegment options,
      @Nonnull MemorySegment path,
      int count,
      @Nonnull MemorySegment names,
      @Nonnull MemorySegment columnOptions,
      @Nonnull MemorySegment handlesOut,
      @Nonnull MemorySegment errPtr
   ) {
      try {
         // Returns the database handle, or NULL with errPtr set. path and names are NUL-terminated
         // strings; names and columnOptions hold count entries, and handlesOut receives count
         // column family handles in the same order.
         return (MemorySegment) OPEN_COLUMN_FAMILIES.invokeExact(options, path, count, names, columnOptions, handlesOut, errPtr);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * As {@link #openColumnFamilies}, read-only; errorIfWalFileExists refuses a database with unflushed writes.
    */
   @Nonnull
   public static MemorySegment openForReadOnlyColumnFamilies(
      @Nonnull MemorySegment options,
      @Nonnull MemorySegment path,
      int count,
      @Nonnull MemorySegment names,
      @Nonnull MemorySegment columnOptions,
      @Nonnull MemorySegment handlesOut,
      boolean errorIfWalFileExists,
      @Nonnull MemorySegment errPtr
   ) {
      try {
         // errorIfWalFileExists goes to C as a 0 or 1 byte, like the other C booleans.
         return (MemorySegment) OPEN_FOR_READ_ONLY_COLUMN_FAMILIES.invokeExact(
            options, path, count, names, columnOptions, handlesOut, errorIfWalFileExists ? (byte) 1 : (byte) 0, errPtr
         );
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   @Nonnull
   public static MemorySegment optionsCreate() {
      try { return (MemorySegment) OPTIONS_CREATE.invokeExact(); } catch (Throwable t) { throw rethrow(t); }
   }

   public static void optionsDestroy(@Nonnull MemorySegment options) {
      try { OPTIONS_DESTROY.invokeExact(options); } catch (Throwable t) { throw rethrow(t); }
   }

   public static void optionsEnableStatistics(@Nonnull MemorySegment options) {
      // The ticker and histogram getters below read the statistics object that this call sets up
      // on the options.
      try { OPTIONS_ENABLE_STATISTICS.invokeExact(options); } catch (Throwable t) { throw rethrow(t); }
   }

   public static int optionsGetNumLevels(@Nonnull MemorySegment options) {
      try { return (int) OPTIONS_GET_NUM_LEVELS.invokeExact(options); } catch (Throwable t) { throw rethrow(t); }
   }

   public static void optionsOptimizeLevelStyleCompaction(@Nonnull MemorySegment options, long memtableBudget) {
      // memtableBudget is a byte count passed as size_t; RocksDB derives its level-style
      // compaction settings from it.
      try {
         OPTIONS_OPTIMIZE_LEVEL_STYLE_COMPACTION.invokeExact(options, memtableBudget);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   public static void optionsSetBlobCache(@Nonnull MemorySegment options, @Nonnull MemorySegment value) {
      // value is a cache, such as one from cacheCreateLru, used for blob values.
      try { OPTIONS_SET_BLOB_CACHE.invokeExact(options, value); } catch (Throwable t) { throw rethrow(t); }
   }

   public static void optionsSetBlobCompactionReadaheadSize(@Nonnull MemorySegment options, long value) {
      // A byte count, passed as size_t.
      try { OPTIONS_SET_BLOB_COMPACTION_READAHEAD_SIZE.invokeExact(options, value); } catch (Throwable t) { throw rethrow(t); }
   }

   public static void optionsSetBlobCompressionType(@Nonnull MemorySegment options, int value) {
      try { OPTIONS_SET_BLOB_COMPRESSION_TYPE.invokeExact(options, value); } catch (Throwable t) { throw rethrow(t); }
   }

   public static void optionsSetBlobGcAgeCutoff(@Nonnull MemorySegment options, double value) {
      // Both blob garbage collection thresholds are fractions passed as doubles.
      try { OPTIONS_SET_BLOB_GC_AGE_CUTOFF.invokeExact(options, value); } catch (Throwable t) { throw rethrow(t); }
   }

   public static void optionsSetBlobGcForceThreshold(@Nonnull MemorySegment options, double value) {
      try { OPTIONS_SET_BLOB_GC_FORCE_THRESHOLD.invokeExact(options, value); } catch (Throwable t) { throw rethrow(t); }
   }

   public static void optionsSetBlockBasedTableFactory(@Nonnull MemorySegment options, @Nonnull MemorySegment value) {
      // value is a block-based options object from blockBasedOptionsCreate; its settings apply to
      // the tables built with these options.
      try { OPTIONS_SET_BLOCK_BASED_TABLE_FACTORY.invokeExact(options, value); } catch (Throwable t) { throw rethrow(t); }
   }

   public static void optionsSetCompactionPri(@Nonnull MemorySegment options, int value) {
      // Compaction priority and style are plain C enum values, passed as ints without checks.
      try { OPTIONS_SET_COMPACTION_PRI.invokeExact(options, value); } catch (Throwable t) { throw rethrow(t); }
   }

   public static void optionsSetCompactionStyle(@Nonnull MemorySegment options, int value) {
      try { OPTIONS_SET_COMPACTION_STYLE.invokeExact(options, value); } catch (Throwable t) { throw rethrow(t); }
   }

   public static void optionsSetCompressionPerLevel(@Nonnull MemorySegment options, @Nonnull MemorySegment levels, long count) {
      // levels points to count C ints, one compression type per level starting at level 0;
      // optionsGetNumLevels gives the level count of the options.
      try { OPTIONS_SET_COMPRESSION_PER_LEVEL.invokeExact(options, levels, count); } catch (Throwable t) { throw rethrow(t); }
   }

   public static void optionsSetCreateIfMissing(@Nonnull MemorySegment options, boolean value) {
      setFlag(OPTIONS_SET_CREATE_IF_MISSING, options, value);
   }

   public static void optionsSetCreateMissingColumnFamilies(@Nonnull MemorySegment options, boolean value) {
      setFlag(OPTIONS_SET_CREATE_MISSING_COLUMN_FAMILIES, options, value);
   }

   public static void optionsSetParanoidChecks(@Nonnull MemorySegment options, boolean value) {
      setFlag(OPTIONS_SET_PARANOID_CHECKS, options, value);
   }

   public static void optionsSetEnableBlobFiles(@Nonnull MemorySegment options, boolean value) {
      setFlag(OPTIONS_SET_ENABLE_BLOB_FILES, options, value);
   }

   public static void optionsSetEnableBlobGc(@Nonnull MemorySegment options, boolean value) {
      setFlag(OPTIONS_SET_ENABLE_BLOB_GC, options, value);
   }

   public static void optionsSetLevelCompactionDynamicLevelBytes(@Nonnull MemorySegment options, boolean value) {
      setFlag(OPTIONS_SET_LEVEL_COMPACTION_DYNAMIC_LEVEL_BYTES, options, value);
   }

   public static void optionsSetMinBlobSize(@Nonnull MemorySegment options, long value) {
      // Once blob files are enabled, values of at least this many bytes are stored in blob files.
      try { OPTIONS_SET_MIN_BLOB_SIZE.invokeExact(options, value); } catch (Throwable t) { throw rethrow(t); }
   }

   public static void optionsSetPrefixExtractor(@Nonnull MemorySegment options, @Nonnull MemorySegment value) {
      // value is a slice transform, such as one from slicetransformCreateFixedPrefix.
      try { OPTIONS_SET_PREFIX_EXTRACTOR.invokeExact(options, value); } catch (Throwable t) { throw rethrow(t); }
   }

   public static void optionsStatisticsGetHistogramData(@Nonnull MemorySegment options, int type, @Nonnull MemorySegment data) {
      // data must come from statisticsHistogramDataCreate. This call fills it, and the getters
      // read from it until statisticsHistogramDataDestroy.
      try { OPTIONS_STATISTICS_GET_HISTOGRAM_DATA.invokeExact(options, type, data); } catch (Throwable t) { throw rethrow(t); }
   }

   /**
    * type is one of the numbers listed in STATISTICS_TICKERS; the size_t count returns as a Java
    * long.
    */
   public static long optionsStatisticsGetTickerCount(@Nonnull MemorySegment options, int type) {
      try {
         return (long) OPTIONS_STATISTICS_GET_TICKER_COUNT.invokeExact(options, type);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   public static void pauseBackgroundWork(@Nonnull MemorySegment db, @Nonnull MemorySegment errPtr) {
      // Stops background flushes and compactions until continueBackgroundWork is called; failures
      // land in errPtr.
      try { PAUSE_BACKGROUND_WORK.invokeExact(db, errPtr); } catch (Throwable t) { throw rethrow(t); }
   }

   public static int propertyInt(@Nonnull MemorySegment db, @Nonnull MemorySegment name, @Nonnull MemorySegment out) {
      // Returns 0 when the property exists and its value was written to the uint64 slot out; a
      // nonzero result means out was not filled.
      try { return (int) PROPERTY_INT.invokeExact(db, name, out); } catch (Throwable t) { throw rethrow(t); }
   }

   public static int propertyIntCf(
      @Nonnull MemorySegment db, @Nonnull MemorySegment column, @Nonnull MemorySegment name, @Nonnull MemorySegment out
   ) {
      // Same contract as propertyInt, for one column family.
      try { return (int) PROPERTY_INT_CF.invokeExact(db, column, name, out); } catch (Throwable t) { throw rethrow(t); }
   }

   @Nonnull
   public static MemorySegment propertyValueCf(
      @Nonnull MemorySegment db, @Nonnull MemorySegment column, @Nonnull MemorySegment name
   ) {
      // Returns a newly allocated NUL-terminated string, or NULL for an unknown property; release
      // the string with free.
      try { return (MemorySegment) PROPERTY_VALUE_CF.invokeExact(db, column, name); } catch (Throwable t) { throw rethrow(t); }
   }

   @Nonnull
   public static MemorySegment readoptionsCreate() {
      // Read options go to getCf, multiGetCf and createIteratorCf and are released with
      // readoptionsDestroy.
      try { return (MemorySegment) READOPTIONS_CREATE.invokeExact(); } catch (Throwable t) { throw rethrow(t); }
   }

   public static void readoptionsDestroy(@Nonnull MemorySegment options) {
      try { READOPTIONS_DESTROY.invokeExact(options); } catch (Throwable t) { throw rethrow(t); }
   }

   public static void readoptionsSetIterateUpperBound(@Nonnull MemorySegment options, @Nonnull MemorySegment key, long keyLen) {
      // Iterators made with these options stop before reaching this key, which is an exclusive
      // upper bound.
      try { READOPTIONS_SET_ITERATE_UPPER_BOUND.invokeExact(options, key, keyLen); } catch (Throwable t) { throw rethrow(t); }
   }

   public static void readoptionsSetTotalOrderSeek(@Nonnull MemorySegment options, boolean value) {
      // With total order seek, seeks ignore the prefix extractor and order over all keys.
      setFlag(READOPTIONS_SET_TOTAL_ORDER_SEEK, options, value);
   }

   @Nonnull
   public static MemorySegment slicetransformCreateFixedPrefix(long length) {
      try {
         // length is the fixed prefix size in bytes, used when the result is set as the prefix
         // extractor.
         return (MemorySegment) SLICETRANSFORM_CREATE_FIXED_PREFIX.invokeExact(length);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   @Nonnull
   public static MemorySegment statisticsHistogramDataCreate() {
      // One data object can serve many histograms, because each optionsStatisticsGetHistogramData
      // call overwrites it.
      try { return (MemorySegment) STATISTICS_HISTOGRAM_DATA_CREATE.invokeExact(); } catch (Throwable t) { throw rethrow(t); }
   }

   public static void statisticsHistogramDataDestroy(@Nonnull MemorySegment data) {
      try { STATISTICS_HISTOGRAM_DATA_DESTROY.invokeExact(data); } catch (Throwable t) { throw rethrow(t); }
   }

   public static double statisticsHistogramDataGetAverage(@Nonnull MemorySegment data) {
      // The histogram getters only read data filled by optionsStatisticsGetHistogramData.
      try { return (double) STATISTICS_HISTOGRAM_DATA_GET_AVERAGE.invokeExact(data); } catch (Throwable t) { throw rethrow(t); }
   }

   public static long statisticsHistogramDataGetCount(@Nonnull MemorySegment data) {
      try { return (long) STATISTICS_HISTOGRAM_DATA_GET_COUNT.invokeExact(data); } catch (Throwable t) { throw rethrow(t); }
   }

   public static double statisticsHistogramDataGetMax(@Nonnull MemorySegment data) {
      try { return (double) STATISTICS_HISTOGRAM_DATA_GET_MAX.invokeExact(data); } catch (Throwable t) { throw rethrow(t); }
   }

   public static double statisticsHistogramDataGetMedian(@Nonnull MemorySegment data) {
      try { return (double) STATISTICS_HISTOGRAM_DATA_GET_MEDIAN.invokeExact(data); } catch (Throwable t) { throw rethrow(t); }
   }

   public static double statisticsHistogramDataGetP95(@Nonnull MemorySegment data) {
      try { return (double) STATISTICS_HISTOGRAM_DATA_GET_P95.invokeExact(data); } catch (Throwable t) { throw rethrow(t); }
   }

   public static double statisticsHistogramDataGetP99(@Nonnull MemorySegment data) {
      try { return (double) STATISTICS_HISTOGRAM_DATA_GET_P99.invokeExact(data); } catch (Throwable t) { throw rethrow(t); }
   }

   public static double statisticsHistogramDataGetStdDev(@Nonnull MemorySegment data) {
      try { return (double) STATISTICS_HISTOGRAM_DATA_GET_STD_DEV.invokeExact(data); } catch (Throwable t) { throw rethrow(t); }
   }

   public static long statisticsHistogramDataGetSum(@Nonnull MemorySegment data) {
      // Sum and count are size_t, unlike the other histogram values, so they return as longs.
      try { return (long) STATISTICS_HISTOGRAM_DATA_GET_SUM.invokeExact(data); } catch (Throwable t) { throw rethrow(t); }
   }

   public static void write(
      @Nonnull MemorySegment db, @Nonnull MemorySegment options, @Nonnull MemorySegment batch, @Nonnull MemorySegment errPtr
   ) {
      // Applies every operation in the batch as one atomic write; the batch still belongs to the
      // caller and can be cleared and reused.
      try { WRITE.invokeExact(db, options, batch, errPtr); } catch (Throwable t) { throw rethrow(t); }
   }

   public static void writebatchClear(@Nonnull MemorySegment batch) {
      // Empties the batch so the same native object can be filled again instead of being destroyed
      // and recreated.
      try { WRITEBATCH_CLEAR.invokeExact(batch); } catch (Throwable t) { throw rethrow(t); }
   }

   @Nonnull
   public static MemorySegment writebatchCreate() {
      // A batch collects puts and deletes across column families until write applies them; release
      // it with writebatchDestroy.
      try { return (MemorySegment) WRITEBATCH_CREATE.invokeExact(); } catch (Throwable t) { throw rethrow(t); }
   }

   public static void writebatchDeleteCf(
      @Nonnull MemorySegment batch, @Nonnull MemorySegment column, @Nonnull MemorySegment key, long keyLen
   ) {
      // Queues a deletion of the key in the column family; nothing changes until the batch is
      // written.
      try { WRITEBATCH_DELETE_CF.invokeExact(batch, column, key, keyLen); } catch (Throwable t) { throw rethrow(t); }
   }

   public static void writebatchDeleteRangeCf(
      @Nonnull MemorySegment batch,
      @Nonnull MemorySegment column,
      @Nonnull MemorySegment start,
      long startLen,
      @Nonnull MemorySegment end,
      long endLen
   ) {
      try {
         // Queues the deletion of every key from start, inclusive, up to end, exclusive.
         WRITEBATCH_DELETE_RANGE_CF.invokeExact(batch, column, start, startLen, end, endLen);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   public static void writebatchDestroy(@Nonnull MemorySegment batch) {
      try { WRITEBATCH_DESTROY.invokeExact(batch); } catch (Throwable t) { throw rethrow(t); }
   }

   public static void writebatchPutCf(
      @Nonnull MemorySegment batch,
      @Nonnull MemorySegment column,
      @Nonnull MemorySegment key,
      long keyLen,
      @Nonnull MemorySegment value,
      long valueLen
   ) {
      try {
         // Queues the key and value. The batch keeps its own copy of the bytes, so the buffers may
         // be reused once this call returns.
         WRITEBATCH_PUT_CF.invokeExact(batch, column, key, keyLen, value, valueLen);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   @Nonnull
   public static MemorySegment writeoptionsCreate() {
      // Write options are passed to write and released with writeoptionsDestroy.
      try { return (MemorySegment) WRITEOPTIONS_CREATE.invokeExact(); } catch (Throwable t) { throw rethrow(t); }
   }

   public static void writeoptionsDestroy(@Nonnull MemorySegment options) {
      try { WRITEOPTIONS_DESTROY.invokeExact(options); } catch (Throwable t) { throw rethrow(t); }
   }

   /**
    * No instances are made; every member is static.
    */
   private RocksDbNative() {
   }

   @Nonnull
   private static SymbolLookup load() {
      // rocksdbjni loads its library through this class loader, so the loader lookup sees its C symbols.
      RocksDB.loadLibrary();
      // The loader lookup finds symbols of any native library loaded through this class's loader,
      // so bind's rocksdb_ prefix is what narrows the search to RocksDB.
      return SymbolLookup.loaderLookup();
   }

   // A null result layout binds a void function.
   @Nonnull
   private static MethodHandle bind(@Nonnull String name, @Nullable MemoryLayout result, @Nonnull MemoryLayout... args) {
      // Every C function carries the rocksdb_ prefix, so bind("close", null, PTR) looks up
      // rocksdb_close and yields a handle of type (MemorySegment)void.
      MemorySegment symbol = LOOKUP.find("rocksdb_" + name).orElseThrow(() -> new UnsatisfiedLinkError("rocksdb_" + name));
      FunctionDescriptor descriptor = result == null ? FunctionDescriptor.ofVoid(args) : FunctionDescriptor.of(result, args);
      // Linking happens once per function, at class initialization, and the handles are reused for
      // every call.
      return Linker.nativeLinker().downcallHandle(symbol, descriptor);
   }

   /**
    * Calls an options setter that takes a C boolean (one byte).
    */
   private static void setFlag(@Nonnull MethodHandle setter, @Nonnull MemorySegment options, boolean value) {
      try {
         // The one-byte layout needs a byte at the call site: true becomes 1 and false becomes 0.
         setter.invokeExact(options, value ? (byte) 1 : (byte) 0);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * Never returns normally: it rethrows an unchecked throwable as it is and wraps a checked one
    * in IllegalStateException. The RuntimeException return type lets callers write throw
    * rethrow(t), so the compiler sees each method end there.
    */
   @Nonnull
   private static RuntimeException rethrow(@Nonnull Throwable t) {
      if (t instanceof RuntimeException e) {
         throw e;
      } else if (t instanceof Error e) {
         throw e;
      } else {
         throw new IllegalStateException(t);
      }
   }

   /**
    * Returns the message in an errPtr slot, or null when the slot is NULL. The native message is
    * freed and the slot reset to NULL, so the slot can be reused.
    */
   @Nullable
   public static String consumeError(@Nonnull MemorySegment errPtr) {
      // errPtr is a pointer-sized slot, and the char* read from it is a zero-length segment, hence
      // the reinterpret below.
      MemorySegment error = errPtr.get(C_POINTER, 0L);
      if (error.equals(MemorySegment.NULL)) {
         return null;
      }

      try {
         // Reinterpreting to the largest size lets getString scan to the NUL terminator;
         // reinterpret is a restricted method, subject to the JVM's native access setting.
         return error.reinterpret(Long.MAX_VALUE).getString(0L);
      } finally {
         // Freeing in finally releases the message even if decoding fails, and resetting the slot
         // stops a second call from freeing it twice.
         free(error);
         errPtr.set(C_POINTER, 0L, MemorySegment.NULL);
      }
   }

   public static long getSizeT(@Nonnull MemorySegment segment, long offset) {
      // Reads a size_t out slot, such as the one getCf or iterKey fills. The offset is in bytes,
      // so entry i of a size_t array sits at i * 8, for example 16 for the third entry.
      return segment.get(C_SIZE_T, offset);
   }

   public static void setSizeT(@Nonnull MemorySegment segment, long offset, long value) {
      // Writes a size_t, for example a key length into the keyLens array of multiGetCf at offset i
      // * 8.
      segment.set(C_SIZE_T, offset, value);
   }
}
