/*
 * Registers one chunk-store resource type during setup and makes it available through the single
 * plugin instance. The constructor stores itself as the static instance and setup fills in the
 * resource type, so each getter returns a value only after its step has run.
 */
package com.hypixel.hytale.server.spawning;

import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.spawning.world.component.ChunkEnvironmentRecountQueue;

import javax.annotation.Nonnull;

/**
 * Gives every world's chunk store the queue of chunks whose environments are to be recounted.
 */
public class SpawningPlugin extends JavaPlugin {
   private static SpawningPlugin instance;
   private ResourceType<ChunkStore, ChunkEnvironmentRecountQueue> chunkEnvironmentRecountQueueResourceType;

   public SpawningPlugin(@Nonnull JavaPluginInit init) {
      super(init);
      instance = this;
   }

   @Nonnull
   public static SpawningPlugin get() {
      return instance;
   }

   @Override
   protected void setup() {
      // ChunkEnvironmentRecountQueue::new is handed to the registry as the factory for new queue
      // instances.
      this.chunkEnvironmentRecountQueueResourceType = this.getChunkStoreRegistry()
         .registerResource(ChunkEnvironmentRecountQueue.class, ChunkEnvironmentRecountQueue::new);
   }

   @Nonnull
   public ResourceType<ChunkStore, ChunkEnvironmentRecountQueue> getChunkEnvironmentRecountQueueResourceType() {
      return this.chunkEnvironmentRecountQueueResourceType;
   }
}
