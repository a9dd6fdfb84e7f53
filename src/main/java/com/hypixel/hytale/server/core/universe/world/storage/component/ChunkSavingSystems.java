/*
 * Saves dirty WorldChunk columns through the store's IChunkSaver and keeps the shared save
 * bookkeeping in the Data resource. The per-tick SaveColumns system and flushAllDirty both walk
 * the columns matching QUERY and take an in-flight slot from Data's semaphore. The tick skips a
 * column when no slot is free, while the flush blocks until one is. saveColumn marks the column
 * saving, clears its dirty flag, starts the write, and releases the slot once the store is no
 * longer read. It records the future so waitForSavingFutures can wait on it, and a failed write
 * makes the column dirty again so a later pass retries it.
 */
package com.hypixel.hytale.server.core.universe.world.storage.component;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Resource;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.RunWhenPausedSystem;
import com.hypixel.hytale.component.system.tick.TickingSystem;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.IChunkSaver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Saving of chunk columns, and the save bookkeeping every saving system shares: in-flight slots, pending futures,
 * backlogs and queued entity removals.
 */
public final class ChunkSavingSystems {
   private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
   @Nonnull
   private static final Query<ChunkStore> QUERY = Query.and(WorldChunk.getComponentType(), Query.not(ChunkStore.REGISTRY.getNonSerializedComponentType()));

   private ChunkSavingSystems() {
   }

   /**
    * Starts a save of every dirty column; blocks for slots instead of skipping.
    */
   public static void flushAllDirty(@Nonnull Store<ChunkStore> store, @Nonnull IChunkSaver saver, @Nonnull ChunkSavingSystems.Data data) {
      store.forEachChunk(null, QUERY, (archetypeChunk, commandBuffer) -> {
         for (int i = 0; i < archetypeChunk.size(); i++) {
            WorldChunk worldChunk = archetypeChunk.getComponent(i, WorldChunk.getComponentType());
            // A column already being written is skipped, so it never has two writes at once; edits
            // made meanwhile keep it dirty for the next pass.
            if (worldChunk.needsSaving() && !worldChunk.isSaving()) {
               // Blocks the calling thread: with all 64 slots taken, it waits until a running save
               // releases one.
               data.awaitInFlightCapacity();
               // With no completion executor, the logging and flag-reset callback runs on whatever
               // thread completes the write.
               saveColumn(store, saver, data, worldChunk, archetypeChunk.getReferenceTo(i), null);
            }
         }
      });
   }

   /**
    * The caller holds one in-flight slot, released once the write no longer needs the store.
    */
   private static void saveColumn(
      @Nonnull Store<ChunkStore> store,
      @Nonnull IChunkSaver saver,
      @Nonnull ChunkSavingSystems.Data data,
      @Nonnull WorldChunk worldChunk,
      @Nonnull Ref<ChunkStore> ref,
      @Nullable World completionExecutor
   ) {
      worldChunk.setSaving(true);
      // The dirty mark is cleared before the copy is taken, so edits made during the write set it
      // again and are saved by a later pass rather than lost.
      worldChunk.consumeNeedsSaving();
      CompletableFuture<Void> future;
      try {
         // A Cubic saver releases the slot through the callback after its copy; for other savers
         // the copy is made here, synchronously, so the slot is released as soon as saveHolder
         // returns.
         if (saver instanceof IChunkSaver.Cubic cubic) {
            future = cubic.saveChunkColumn(worldChunk.getX(), worldChunk.getZ(), store, ref, completionExecutor, data::releaseInFlight);
         } else {
            future = saver.saveHolder(worldChunk.getX(), worldChunk.getZ(), store.copySerializableEntity(ref));
            data.releaseInFlight();
         }
      } catch (RuntimeException e) {
         data.releaseInFlight();
         // A throw before a future exists still returns the slot and becomes a failed future, so
         // the same logging and retry path below handles it.
         future = CompletableFuture.failedFuture(e);
      }

      // Recorded so waitForSavingFutures also waits for this write.
      data.pushSavingFuture(future);
      future.whenComplete((v, throwable) -> {
         if (throwable != null) {
            LOGGER.at(Level.SEVERE).withCause(throwable).log("Failed to save chunk column (%d, %d)", worldChunk.getX(), worldChunk.getZ());
            // The column is marked dirty before saving is cleared, so any pass that sees it idle
            // also sees it dirty and retries it.
            worldChunk.markNeedsSaving();
         }

         worldChunk.setSaving(false);
      });
   }

   /**
    * Each tick starts saves of dirty columns while slots are free, unless saving is locked or off.
    */
   public static class SaveColumns extends TickingSystem<ChunkStore> implements RunWhenPausedSystem<ChunkStore> {
      @Override
      public void tick(float dt, int systemIndex, @Nonnull Store<ChunkStore> store) {
         World world = store.getExternalData().getWorld();
         IChunkSaver saver = store.getExternalData().getSaver();
         // No saver (as with the Empty storage), a saving lock, or a config that forbids chunk
         // saves skips the whole tick.
         if (saver != null && !world.isSavingLocked() && world.getWorldConfig().canSaveChunks()) {
            ChunkSavingSystems.Data data = store.getResource(ChunkStore.SAVE_RESOURCE);
            store.forEachChunk(null, QUERY, (archetypeChunk, commandBuffer) -> {
               for (int i = 0; i < archetypeChunk.size(); i++) {
                  WorldChunk worldChunk = archetypeChunk.getComponent(i, WorldChunk.getComponentType());
                  // tryReserveInFlight comes last in the condition, so a slot is taken only for a
                  // column that will be saved; once all slots are gone, the remaining dirty
                  // columns wait for a later tick.
                  if (worldChunk.needsSaving() && !worldChunk.isSaving() && data.tryReserveInFlight()) {
                     // The world is passed as the completion executor, so each column's flag-reset
                     // callback runs on the world's queue.
                     saveColumn(store, saver, data, worldChunk, archetypeChunk.getReferenceTo(i), world);
                  }
               }
            });
         }
      }
   }

   /**
    * Save bookkeeping of one chunk store.
    */
   public static class Data implements Resource<ChunkStore> {
      /**
       * At most 64 column saves hold a slot at once; a slot is freed once its write no longer
       * reads the store.
       */
      public static final int MAX_IN_FLIGHT = 64;
      private final Semaphore inFlight = new Semaphore(MAX_IN_FLIGHT);
      /**
       * Guarded by this object's monitor, like pendingEntityRemovals.
       */
      private final List<CompletableFuture<Void>> savingFutures = new ArrayList<>();
      private final List<Object> pendingEntityRemovals = new ArrayList<>();
      /**
       * The backlog counters are volatile, so a value set on one thread is seen by reads on
       * another.
       */
      private volatile int dirtySectionsBacklog;
      private volatile int dirtyEntitySectionsBacklog;
      private volatile int dirtyBlockComponentSectionsBacklog;
      private volatile int dirtyEntitiesBacklog;

      public boolean tryReserveInFlight() {
         return this.inFlight.tryAcquire();
      }

      /**
       * Blocks until a slot is free and takes it.
       */
      public void awaitInFlightCapacity() {
         this.inFlight.acquireUninterruptibly();
      }

      public void releaseInFlight() {
         this.inFlight.release();
      }

      public synchronized void pushSavingFuture(@Nonnull CompletableFuture<Void> future) {
         // Finished futures are dropped on every push, so the list holds only saves that may still
         // be running.
         this.savingFutures.removeIf(CompletableFuture::isDone);
         this.savingFutures.add(future);
      }

      /**
       * Waits for every save pushed so far, running whileWaiting meanwhile (the world's task queue, where saves started
       * in a tick complete); failures were already logged by their savers.
       */
      public void waitForSavingFutures(@Nonnull Runnable whileWaiting) {
         CompletableFuture<?>[] futures;
         synchronized (this) {
            // The snapshot is taken and the list cleared under the lock, then the wait runs
            // outside it, so saves pushed meanwhile are not blocked; they are not waited for
            // either.
            futures = this.savingFutures.toArray(CompletableFuture[]::new);
            this.savingFutures.clear();
         }

         // A failure maps to null, so the combined future completes normally once every save is
         // done, failed or not.
         CompletableFuture<Void> all = CompletableFuture.allOf(futures).exceptionally(t -> null);
         while (!all.isDone()) {
            // Runs the given work between waits, so saves whose completion needs that queue can
            // finish even when the caller is the queue's own thread.
            whileWaiting.run();
            try {
               // Waits up to 10 ms per round, then loops back to run whileWaiting again.
               all.get(10L, TimeUnit.MILLISECONDS);
            } catch (TimeoutException | InterruptedException | ExecutionException ignored) {
            }
         }
      }

      public synchronized <T> void queuePendingEntityRemoval(@Nonnull T removal) {
         this.pendingEntityRemovals.add(removal);
      }

      @Nonnull
      @SuppressWarnings("unchecked")
      public synchronized <T> List<T> drainPendingEntityRemovals() {
         // Copies and clears under the same lock that queuePendingEntityRemoval takes, so each
         // removal is drained exactly once; the unchecked cast requires callers to drain the same
         // type they queued.
         List<T> drained = (List<T>)new ArrayList<>(this.pendingEntityRemovals);
         this.pendingEntityRemovals.clear();
         return drained;
      }

      public void setDirtySectionsBacklog(int backlog) {
         this.dirtySectionsBacklog = backlog;
      }

      public void setDirtyEntitySectionsBacklog(int backlog) {
         this.dirtyEntitySectionsBacklog = backlog;
      }

      public void setDirtyBlockComponentSectionsBacklog(int backlog) {
         this.dirtyBlockComponentSectionsBacklog = backlog;
      }

      public void setDirtyEntitiesBacklog(int backlog) {
         this.dirtyEntitiesBacklog = backlog;
      }

      /**
       * Only the store's own bookkeeping; a copy starts empty.
       */
      @Nonnull
      @Override
      public Resource<ChunkStore> clone() {
         // The fresh Data has all 64 slots free and no futures, removals or backlog values.
         return new ChunkSavingSystems.Data();
      }
   }
}
