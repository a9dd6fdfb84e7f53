package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.math.util.ChunkUtil;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import javax.annotation.Nonnull;

/**
 * The chunk columns one player's world map still needs (chunk generation keeps running for them even when the player
 * cannot see them), and those of them whose images must be sent again.
 */
public class WorldMapTracker {
   private final LongOpenHashSet needed = new LongOpenHashSet();
   private final LongOpenHashSet toResend = new LongOpenHashSet();

   public synchronized boolean isNeeded(long chunkIndex) {
      return this.needed.contains(chunkIndex);
   }

   /**
    * The map works on columns, so any section of a needed column is needed.
    */
   public boolean isNeeded(int x, int y, int z) {
      return this.isNeeded(ChunkUtil.indexChunk(x, z));
   }

   /**
    * Adds the candidates this map still needs to {@code tracked}.
    */
   public synchronized void addTrackedCandidates(@Nonnull LongSet candidates, @Nonnull LongSet tracked) {
      for (long index : candidates) {
         if (this.needed.contains(index)) {
            tracked.add(index);
         }
      }
   }

   /**
    * The images of these chunks changed: those this map shows are sent again.
    */
   public synchronized void refreshChunks(@Nonnull LongSet chunks) {
      for (long index : chunks) {
         if (this.needed.contains(index)) {
            this.toResend.add(index);
         }
      }
   }
}
