package com.hypixel.hytale.server.core.universe.world;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import javax.annotation.Nonnull;

/**
 * Collects the chunk columns whose contents changed as a whole (a reloaded column) so they are sent to the players
 * again.
 */
public class WorldNotificationHandler {
   private final LongOpenHashSet changedChunks = new LongOpenHashSet();

   public synchronized void updateChunk(long chunkIndex) {
      this.changedChunks.add(chunkIndex);
   }

   /**
    * The columns changed since the last call.
    */
   @Nonnull
   public synchronized LongSet drainChangedChunks() {
      LongOpenHashSet drained = new LongOpenHashSet(this.changedChunks);
      this.changedChunks.clear();
      return drained;
   }
}
