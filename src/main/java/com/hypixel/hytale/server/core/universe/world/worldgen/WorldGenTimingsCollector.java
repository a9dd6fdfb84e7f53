/*
 * Counts generated chunks and sums their generation time in atomic counters, so several threads
 * can record at once without a lock.
 */
package com.hypixel.hytale.server.core.universe.world.worldgen;

import java.util.concurrent.atomic.AtomicLong;

/**
 * How many chunks a generator produced and how long they took in total.
 */
public class WorldGenTimingsCollector {
   private final AtomicLong chunks = new AtomicLong();
   private final AtomicLong nanos = new AtomicLong();

   /**
    * Each call adds one chunk and its elapsed nanoseconds. The two updates are separate, so a
    * reader between them can see the count ahead of the time.
    */
   public void record(long elapsedNanos) {
      this.chunks.incrementAndGet();
      this.nanos.addAndGet(elapsedNanos);
   }
}
