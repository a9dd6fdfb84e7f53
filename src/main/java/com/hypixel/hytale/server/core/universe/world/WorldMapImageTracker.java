/*
 * Tracks the load state of world map images keyed by a long index and drives their asynchronous
 * requests and delivery. An index can sit in open requests, a failure count, an ordered reload
 * queue, or the settled sets: loaded (delivered) or discarded (given up or rejected). pollImage
 * starts or checks a request. processReadyImages and processReloads hand finished images to an
 * ImageDelivery callback and settle the index by its result. refresh and reload queue indices for
 * fresh requests, and unloadOutside drops the state of indices that are no longer visible.
 */
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.common.fastutil.HLongOpenHashSet;
import com.hypixel.hytale.protocol.packets.worldmap.MapImage;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.concurrent.CompletableFuture;
import java.util.function.LongConsumer;
import java.util.function.LongFunction;
import java.util.function.LongPredicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

final class WorldMapImageTracker {
   private static final int MAX_FAILED_ATTEMPTS = 3;
   private final LongSet loaded = new HLongOpenHashSet();
   private final LongSet discarded = new HLongOpenHashSet();
   /**
    * Linked set, so iteration follows insertion order; deferReloads relies on this to move an
    * index to the back of the queue.
    */
   private final LongSet reloads = new LongLinkedOpenHashSet();
   private final Long2ObjectOpenHashMap<CompletableFuture<MapImage>> requests = new Long2ObjectOpenHashMap<>();
   /**
    * Counts failures per index; it is cleared whenever an image arrives or the index is queued
    * again.
    */
   private final Long2IntOpenHashMap failures = new Long2IntOpenHashMap();
   /**
    * Scratch list that pollReloads reuses and empties in its finally block, so it holds nothing
    * between calls.
    */
   private final LongArrayList retryLater = new LongArrayList();

   boolean isLoaded(long index) {
      return this.loaded.contains(index);
   }

   boolean isSettled(long index) {
      return this.loaded.contains(index) || this.discarded.contains(index);
   }

   /**
    * True if the index is in any state at all: settled, queued for reload, requested, or with a
    * recorded failure.
    */
   boolean isTracked(long index) {
      return this.isSettled(index) || this.reloads.contains(index) || this.hasRequest(index) || this.failures.containsKey(index);
   }

   boolean isReloadPending(long index) {
      return this.reloads.contains(index);
   }

   boolean hasRequest(long index) {
      return this.requests.containsKey(index);
   }

   @Nonnull
   LongSet requestedIndices() {
      return this.requests.keySet();
   }

   /**
    * Clamped at zero: with maxRequests 4 and 6 open requests the result is 0, not -2.
    */
   int availableRequestSlots(int maxRequests) {
      return Math.max(0, maxRequests - this.requests.size());
   }

   @Nullable
   MapImage pollImage(long index, @Nonnull LongFunction<CompletableFuture<MapImage>> requestImage) {
      if (this.discarded.contains(index)) {
         return null;
      } else {
         CompletableFuture<MapImage> future = this.requests.get(index);
         if (future == null) {
            future = requestImage.apply(index);
            this.requests.put(index, future);
         }

         if (!future.isDone()) {
            return null;
         } else if (future.isCompletedExceptionally()) {
            this.requests.remove(index);
            this.recordFailure(index);
            return null;
         } else {
            MapImage image = future.getNow(null);
            if (image == null) {
               this.requests.remove(index);
               this.recordFailure(index);
            } else {
               this.failures.remove(index);
            }

            return image;
         }
      }
   }

   /**
    * Walks every open request except those queued for reload, which processReloads handles.
    * Finished failures are counted as in pollImage. A ready image goes to deliver: SENT or DISCARD
    * removes the request and settles the index, while RETRY keeps the finished future so the same
    * image is offered again on the next pass.
    */
   void processReadyImages(@Nonnull WorldMapImageTracker.ImageDelivery deliver) {
      ObjectIterator<Long2ObjectMap.Entry<CompletableFuture<MapImage>>> iterator = this.requests.long2ObjectEntrySet().fastIterator();

      while (iterator.hasNext()) {
         Long2ObjectMap.Entry<CompletableFuture<MapImage>> entry = iterator.next();
         long index = entry.getLongKey();
         if (!this.reloads.contains(index)) {
            CompletableFuture<MapImage> future = entry.getValue();
            if (future.isDone()) {
               if (future.isCompletedExceptionally()) {
                  iterator.remove();
                  this.recordFailure(index);
               } else {
                  MapImage image = future.getNow(null);
                  if (image == null) {
                     iterator.remove();
                     this.recordFailure(index);
                  } else {
                     this.failures.remove(index);
                     WorldMapImageTracker.DeliveryResult result = deliver.deliver(index, image);
                     if (result != WorldMapImageTracker.DeliveryResult.RETRY) {
                        iterator.remove();
                        if (result == WorldMapImageTracker.DeliveryResult.SENT) {
                           this.loaded.add(index);
                        } else {
                           this.discarded.add(index);
                        }
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * RETRY only clears the failure count and keeps the request. SENT also takes the index out of
    * discarded, so an index that was rejected earlier becomes loaded.
    */
   void finishDelivery(long index, @Nonnull WorldMapImageTracker.DeliveryResult result) {
      this.failures.remove(index);
      if (result != WorldMapImageTracker.DeliveryResult.RETRY) {
         this.requests.remove(index);
         if (result == WorldMapImageTracker.DeliveryResult.SENT) {
            this.discarded.remove(index);
            this.loaded.add(index);
         } else {
            this.discarded.add(index);
         }
      }
   }

   /**
    * Any image that has already finished for an index is delivered at once, before the index is
    * queued again. Only tracked indices are queued, and they keep their loaded status until the
    * new image is settled.
    */
   void refresh(@Nonnull LongSet indices, @Nonnull WorldMapImageTracker.ImageDelivery deliver) {
      LongIterator iterator = indices.iterator();

      while (iterator.hasNext()) {
         long index = iterator.nextLong();
         CompletableFuture<MapImage> future = this.requests.get(index);
         if (future != null && future.isDone() && !future.isCompletedExceptionally()) {
            MapImage image = future.getNow(null);
            if (image != null) {
               this.finishDelivery(index, deliver.deliver(index, image));
            }
         }
      }

      this.queueReloads(indices, true);
   }

   /**
    * Unlike refresh, this queues untracked indices too and removes them from loaded, so they are
    * fetched as if new.
    */
   void reload(@Nonnull LongSet indices) {
      this.queueReloads(indices, false);
   }

   /**
    * Example: with maxRequests 8 and three reloads holding requests, the second pass may start at
    * most five new ones.
    */
   void processReloads(int maxRequests, @Nonnull LongFunction<CompletableFuture<MapImage>> requestImage, @Nonnull WorldMapImageTracker.ImageDelivery deliver) {
      // First pass only polls reloads that already have a request; the remaining budget starts new ones.
      int heldRequests = this.pollReloads(0, requestImage, deliver);
      int budget = maxRequests - heldRequests;
      if (budget > 0) {
         this.pollReloads(budget, requestImage, deliver);
      }
   }

   /**
    * Returns how many reload indices still hold a request, either pending or delivered with RETRY.
    * Discarded indices leave the queue. An index without a request is polled only while
    * requestBudget lasts, and each new request costs one.
    */
   private int pollReloads(int requestBudget, @Nonnull LongFunction<CompletableFuture<MapImage>> requestImage, @Nonnull WorldMapImageTracker.ImageDelivery deliver) {
      if (this.reloads.isEmpty()) {
         return 0;
      } else {
         int held;
         try {
            int heldRequests = 0;
            LongIterator iterator = this.reloads.iterator();

            while (iterator.hasNext()) {
               long index = iterator.nextLong();
               if (this.discarded.contains(index)) {
                  iterator.remove();
               } else if (this.hasRequest(index) || requestBudget > 0) {
                  if (!this.hasRequest(index)) {
                     requestBudget--;
                  }

                  MapImage image = this.pollImage(index, requestImage);
                  if (image != null) {
                     WorldMapImageTracker.DeliveryResult result = deliver.deliver(index, image);
                     if (result == WorldMapImageTracker.DeliveryResult.RETRY) {
                        heldRequests++;
                     } else {
                        iterator.remove();
                        this.finishDelivery(index, result);
                     }
                  } else if (this.discarded.contains(index)) {
                     iterator.remove();
                  } else if (this.hasRequest(index)) {
                     heldRequests++;
                  } else {
                     // Reached when the poll failed and dropped its request before the discard
                     // limit was hit.
                     this.retryLater.add(index);
                  }
               }
            }

            // Failed reloads move to the back of the queue.
            this.deferReloads(this.retryLater);
            held = heldRequests;
         } finally {
            this.retryLater.clear();
         }

         return held;
      }
   }

   private void queueReloads(@Nonnull LongSet indices, boolean onlyTracked) {
      LongIterator iterator = indices.iterator();

      while (iterator.hasNext()) {
         long index = iterator.nextLong();
         if (!onlyTracked || this.isTracked(index)) {
            this.discarded.remove(index);
            this.failures.remove(index);
            if (!onlyTracked) {
               this.loaded.remove(index);
            }

            this.reloads.add(index);
            // Dropping the old request makes the next poll start a fresh one instead of reusing an
            // old result.
            this.requests.remove(index);
         }
      }
   }

   private void recordFailure(long index) {
      // addTo returns the previous count, so the third failure (previous 2, plus 1) discards the
      // index.
      if (this.failures.addTo(index, 1) + 1 >= 3) {
         this.discarded.add(index);
      }
   }

   private void deferReloads(@Nonnull LongList indices) {
      for (int i = 0; i < indices.size(); i++) {
         long index = indices.getLong(i);
         // Only indices still in the queue are moved; removing and re-adding puts each one at the
         // end of the linked order.
         if (this.reloads.remove(index)) {
            this.reloads.add(index);
         }
      }
   }

   /**
    * Only loaded indices are passed to unload; outside indices in other states, including open
    * requests, are dropped without a callback.
    */
   void unloadOutside(@Nonnull LongPredicate visible, @Nonnull LongConsumer unload) {
      LongIterator iterator = this.loaded.iterator();

      while (iterator.hasNext()) {
         long index = iterator.nextLong();
         if (!visible.test(index)) {
            unload.accept(index);
            iterator.remove();
         }
      }

      LongPredicate outside = visible.negate();
      this.discarded.removeIf(outside);
      this.reloads.removeIf(outside);
      this.requests.keySet().removeIf(outside);
      this.failures.keySet().removeIf(outside);
   }

   void addTrackedCandidates(@Nonnull LongSet candidates, @Nonnull LongSet destination) {
      LongIterator iterator = candidates.iterator();

      while (iterator.hasNext()) {
         long index = iterator.nextLong();
         if (this.isTracked(index)) {
            destination.add(index);
         }
      }
   }

   void clear() {
      this.loaded.clear();
      this.discarded.clear();
      this.reloads.clear();
      this.requests.clear();
      this.failures.clear();
   }

   static enum DeliveryResult {
      SENT,
      RETRY,
      DISCARD;
   }

   @FunctionalInterface
   static interface ImageDelivery {
      @Nonnull
      WorldMapImageTracker.DeliveryResult deliver(long index, @Nonnull MapImage image);
   }
}
