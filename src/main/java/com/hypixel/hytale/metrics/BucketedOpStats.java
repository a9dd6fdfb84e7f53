/*
 * Each counter is its own atomic, so record never locks. A snapshot taken during a record may,
 * however, see the count updated before the totals. The shared static registry reads the counters
 * to produce the document.
 */
package com.hypixel.hytale.metrics;

import com.hypixel.hytale.codec.Codec;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

import javax.annotation.Nonnull;

/**
 * Thread-safe statistics of one kind of operation: count, time, bytes, the slowest run, and the
 * count of runs in each latency bucket (below 0.1 ms, 1 ms, 10 ms, 100 ms, 1 s, and the rest).
 */
public class BucketedOpStats implements MetricProvider {
   /**
    * Exclusive upper bounds in ascending order; BUCKET_NAMES needs exactly one more entry, for the
    * open-ended last bucket.
    */
   private static final long[] BUCKET_LIMITS_NANOS = {100_000L, 1_000_000L, 10_000_000L, 100_000_000L, 1_000_000_000L};
   private static final String[] BUCKET_NAMES = {"Under100us", "Under1ms", "Under10ms", "Under100ms", "Under1s", "Over1s"};
   /**
    * Declared after the two arrays because static fields initialise in text order; placed above
    * them, buildRegistry would see null arrays.
    */
   private static final MetricsRegistry<BucketedOpStats> METRICS_REGISTRY = buildRegistry();
   private final AtomicLong count = new AtomicLong();
   private final AtomicLong totalNanos = new AtomicLong();
   private final AtomicLong totalBytes = new AtomicLong();
   /**
    * Starts at 0, which is what MaxNanos reports before any record.
    */
   private final AtomicLong maxNanos = new AtomicLong();
   private final AtomicLongArray buckets = new AtomicLongArray(BUCKET_NAMES.length);

   /**
    * Records one operation that took the given time and moved the given number of bytes.
    */
   public void record(long nanos, long bytes) {
      this.count.incrementAndGet();
      this.totalNanos.addAndGet(nanos);
      this.totalBytes.addAndGet(bytes);
      this.maxNanos.accumulateAndGet(nanos, Math::max);
      int bucket = 0;

      // 5 ms passes the 0.1 ms and 1 ms limits and stops at 10 ms, landing in Under10ms; exactly 1
      // ms also lands there. 2 s runs past every limit into Over1s, and a negative time stays in
      // Under100us.
      while (bucket < BUCKET_LIMITS_NANOS.length && nanos >= BUCKET_LIMITS_NANOS[bucket]) {
         bucket++;
      }

      this.buckets.incrementAndGet(bucket);
   }

   @Nonnull
   @Override
   public MetricResults toMetricResults() {
      return METRICS_REGISTRY.toMetricResults(this);
   }

   @Nonnull
   private static MetricsRegistry<BucketedOpStats> buildRegistry() {
      MetricsRegistry<BucketedOpStats> registry = new MetricsRegistry<BucketedOpStats>()
         .register("Count", s -> s.count.get(), Codec.LONG)
         .register("TotalNanos", s -> s.totalNanos.get(), Codec.LONG)
         .register("AverageNanos", s -> {
            long n = s.count.get();
            return n == 0L ? 0L : s.totalNanos.get() / n;
         }, Codec.LONG)
         .register("MaxNanos", s -> s.maxNanos.get(), Codec.LONG)
         .register("TotalBytes", s -> s.totalBytes.get(), Codec.LONG);

      for (int i = 0; i < BUCKET_NAMES.length; i++) {
         // A per-iteration copy is needed because the lambda can only capture an effectively final
         // variable. Each register result is reassigned, since register leaves the registry it is
         // called on unchanged.
         int idx = i;
         registry = registry.register(BUCKET_NAMES[i], s -> s.buckets.get(idx), Codec.LONG);
      }

      return registry;
   }
}
