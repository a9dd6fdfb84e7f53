package com.hypixel.hytale.server.core.universe.world.storage.provider;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.lib.rocksdb.RocksDbNative;
import com.hypixel.hytale.metrics.MetricProvider;
import com.hypixel.hytale.metrics.MetricResults;
import com.hypixel.hytale.metrics.MetricsRegistry;
import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

import javax.annotation.Nonnull;

/**
 * A chunk storage provider backed by RocksDB. The nested types turn its statistics and properties
 * into metric records.
 */
public class RocksDbChunkStorageProvider implements IChunkStorageProvider<RocksDbChunkStorageProvider.RocksDbResource> {

   /**
    * Holds a copy of the counters and histograms from the native statistics.
    */
   public static class RocksDbStatistics implements MetricProvider {
      @Nonnull
      public static final MetricsRegistry<RocksDbChunkStorageProvider.RocksDbStatistics> METRICS_REGISTRY = buildRegistry();
      @Nonnull
      public final long[] tickers;
      @Nonnull
      public final RocksDbChunkStorageProvider.RocksDbStatistics.HistogramSnapshot[] histograms;

      /**
       * The arrays are stored as given. Their positions line up with STATISTICS_TICKERS and
       * STATISTICS_HISTOGRAMS.
       */
      private RocksDbStatistics(
         @Nonnull long[] tickers, @Nonnull RocksDbChunkStorageProvider.RocksDbStatistics.HistogramSnapshot[] histograms
      ) {
         this.tickers = tickers;
         this.histograms = histograms;
      }

      @Nonnull
      public static RocksDbChunkStorageProvider.RocksDbStatistics snapshot(@Nonnull MemorySegment options) {
         // Slot i holds the ticker at STATISTICS_TICKERS[i]. buildRegistry reads the slots by that
         // same index, so the two loops must keep the same order.
         long[] tickerValues = new long[RocksDbNative.STATISTICS_TICKERS.length];

         for (int i = 0; i < RocksDbNative.STATISTICS_TICKERS.length; i++) {
            tickerValues[i] = RocksDbNative.optionsStatisticsGetTickerCount(options, RocksDbNative.STATISTICS_TICKERS[i].type());
         }

         RocksDbChunkStorageProvider.RocksDbStatistics.HistogramSnapshot[] histogramValues = new RocksDbChunkStorageProvider.RocksDbStatistics.HistogramSnapshot[RocksDbNative.STATISTICS_HISTOGRAMS.length];
         // One native histogram buffer is reused for every histogram. It is destroyed in the
         // finally block even if a read throws.
         MemorySegment data = RocksDbNative.statisticsHistogramDataCreate();

         try {
            for (int i = 0; i < RocksDbNative.STATISTICS_HISTOGRAMS.length; i++) {
               RocksDbNative.optionsStatisticsGetHistogramData(options, RocksDbNative.STATISTICS_HISTOGRAMS[i].type(), data);
               // from copies the eight values into a Java record before the next loop pass
               // overwrites the shared buffer.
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

      @Nonnull
      private static MetricsRegistry<RocksDbChunkStorageProvider.RocksDbStatistics> buildRegistry() {
         MetricsRegistry<RocksDbChunkStorageProvider.RocksDbStatistics> registry = new MetricsRegistry<>();

         for (int i = 0; i < RocksDbNative.STATISTICS_TICKERS.length; i++) {
            // The lambda needs an effectively final copy of the loop index. Each metric then reads
            // the array slot whose position matches its name.
            int idx = i;
            // Only register's return value is kept, so every registration must be reassigned or it
            // is lost.
            registry = registry.register(RocksDbNative.STATISTICS_TICKERS[i].name(), s -> s.tickers[idx], Codec.LONG);
         }

         for (int i = 0; i < RocksDbNative.STATISTICS_HISTOGRAMS.length; i++) {
            int idx = i;
            // No codec is given because each histogram is itself a MetricProvider and reports
            // through its own registry.
            registry = registry.register(RocksDbNative.STATISTICS_HISTOGRAMS[i].name(), s -> s.histograms[idx]);
         }

         return registry;
      }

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
    * Holds a copy of database-wide properties plus per-column-family figures for six column
    * families. Any value that could not be read is -1.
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
       * The number of levels counted in filesPerLevel.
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

         // Every property name and output cell is allocated in this confined arena and released
         // when snapshot returns. The arena allows only the calling thread, so the helpers must
         // not hand these segments to another thread.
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
       * Reads one integer property that covers the whole database.
       */
      private static long getLongDb(@Nonnull Arena arena, @Nonnull MemorySegment db, @Nonnull String prop) {
         MemorySegment name = arena.allocateFrom(prop);
         MemorySegment out = arena.allocate(java.lang.foreign.ValueLayout.JAVA_LONG);
         // A zero status means the value was written to out. Any other status yields -1, so a
         // reported -1 means "unavailable" and is never a real count.
         return RocksDbNative.propertyInt(db, name, out) == 0 ? out.get(java.lang.foreign.ValueLayout.JAVA_LONG, 0L) : -1L;
      }

      /**
       * Holds per-column-family sizes, memtable and compaction figures. filesPerLevel holds
       * LEVEL_COUNT entries, and each entry is -1 where the count was unavailable.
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
            // This length repeats LEVEL_COUNT and must match it. Indices 0 to 6 build the names
            // "rocksdb.num-files-at-level0" through "rocksdb.num-files-at-level6".
            long[] perLevel = new long[7];

            for (int i = 0; i < perLevel.length; i++) {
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

         /**
          * Reads one integer property for a single column family.
          */
         private static long getLongCf(@Nonnull Arena arena, @Nonnull MemorySegment db, @Nonnull MemorySegment cf, @Nonnull String prop) {
            MemorySegment name = arena.allocateFrom(prop);
            MemorySegment out = arena.allocate(java.lang.foreign.ValueLayout.JAVA_LONG);
            // This follows the same rule as getLongDb: a non-zero status gives -1 instead of
            // whatever out happens to hold.
            return RocksDbNative.propertyIntCf(db, cf, name, out) == 0 ? out.get(java.lang.foreign.ValueLayout.JAVA_LONG, 0L) : -1L;
         }

         /**
          * This reads a property that is only available as text, here the per-level file counts,
          * and converts it to a long. It returns -1 when the value is missing or not a plain
          * integer.
          */
         private static long getStringLongCf(@Nonnull Arena arena, @Nonnull MemorySegment db, @Nonnull MemorySegment cf, @Nonnull String prop) {
            MemorySegment name = arena.allocateFrom(prop);
            MemorySegment value = RocksDbNative.propertyValueCf(db, cf, name);
            // A NULL result means the property gave no value. It maps to -1 like every other read
            // failure, and there is nothing to free.
            if (value.equals(MemorySegment.NULL)) {
               return -1L;
            }

            try {
               // The native call returns a pointer with no known length, so the segment is widened
               // to the maximum size before reading the NUL-terminated text. The text is trimmed
               // before parsing because it may carry surrounding whitespace, which Long.parseLong
               // rejects.
               return Long.parseLong(value.reinterpret(Long.MAX_VALUE).getString(0L).trim());
            } catch (NumberFormatException e) {
               return -1L;
            } finally {
               // This frees the native string whether parsing succeeded or failed. The NULL case
               // returns earlier and never reaches this point, so nothing is freed there.
               RocksDbNative.free(value);
            }
         }
      }
   }
}
