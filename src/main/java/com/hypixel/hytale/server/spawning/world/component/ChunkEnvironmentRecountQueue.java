/*
 * Holds a set of chunk indexes on the chunk store for later environment recounting. Callers add
 * indexes with queue and read or drain the live set through getChunkIndexes.
 */
package com.hypixel.hytale.server.spawning.world.component;

import com.hypixel.hytale.component.Resource;
import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.spawning.SpawningPlugin;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import javax.annotation.Nonnull;

/**
 * The backing set drops duplicates, so queuing a chunk twice before it is processed records it
 * once.
 */
public class ChunkEnvironmentRecountQueue implements Resource<ChunkStore> {
   /**
    * Fetched from the plugin singleton, so the plugin must be set up before this is called.
    */
   public static ResourceType<ChunkStore, ChunkEnvironmentRecountQueue> getResourceType() {
      return SpawningPlugin.get().getChunkEnvironmentRecountQueueResourceType();
   }

   private final LongSet chunkIndexes = new LongOpenHashSet();

   public ChunkEnvironmentRecountQueue() {
   }

   @Nonnull
   public LongSet getChunkIndexes() {
      // Returns the live set, not a copy, so changes made through it affect this queue.
      return this.chunkIndexes;
   }

   public void queue(long chunkIndex) {
      this.chunkIndexes.add(chunkIndex);
   }

   @Nonnull
   public Resource<ChunkStore> clone() {
      ChunkEnvironmentRecountQueue queue = new ChunkEnvironmentRecountQueue();
      queue.chunkIndexes.addAll(this.chunkIndexes);
      return queue;
   }
}
