package com.hypixel.hytale.server.core.universe.world.worldgen;

import java.util.concurrent.atomic.AtomicLong;

/**
 * How many chunks a generator produced and how long they took in total.
 */
public class WorldGenTimingsCollector {
   private final AtomicLong chunks = new AtomicLong();
   private final AtomicLong nanos = new AtomicLong();

   public void record(long elapsedNanos) {
      this.chunks.incrementAndGet();
      this.nanos.addAndGet(elapsedNanos);
   }

   public long getChunkCount() {
      return this.chunks.get();
   }

   /**
    * Mean time per chunk, 0 before the first.
    */
   public double getAverageNanos() {
      long count = this.chunks.get();
      return count == 0L ? 0.0 : (double)this.nanos.get() / count;
   }
}
