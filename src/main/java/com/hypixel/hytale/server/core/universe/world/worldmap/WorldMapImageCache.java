/*
 * Caches map images per chunk index, queuing requests and rendering them in batches through the
 * installed IWorldMap. request adds an entry to both the entry map and a FIFO queue; generateBatch
 * dequeues up to a limit and renders outside the lock, and settle publishes the image and
 * completes the future every requester shares. Install, clear, invalidate and expire drop entries,
 * and publish checks entry identity so a render finishing after its entry was dropped never writes
 * back. Futures are completed only after the monitor is released.
 */
package com.hypixel.hytale.server.core.universe.world.worldmap;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.util.MathUtil;
import com.hypixel.hytale.protocol.packets.worldmap.MapImage;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.map.WorldMap;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

final class WorldMapImageCache {
   private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
   /**
    * Holds every requested index, whether queued, rendering or holding an image; a null image
    * means the chunk has not been rendered yet.
    */
   private final Long2ObjectOpenHashMap<WorldMapImageCache.Entry> entries = new Long2ObjectOpenHashMap();
   /**
    * Entries not yet dispatched, in request order; each is also in entries and leaves this queue
    * before rendering starts.
    */
   private final Long2ObjectLinkedOpenHashMap<WorldMapImageCache.Entry> pendingRequests = new Long2ObjectLinkedOpenHashMap();
   /**
    * Volatile so installation() can read it without the lock; it is only replaced under the lock
    * in install. A null generator means nothing gets rendered.
    */
   private volatile WorldMapImageCache.Installation installation = new WorldMapImageCache.Installation(
      null, WorldMapSettings.DISABLED
   );

   @Nonnull
   WorldMapImageCache.Installation installation() {
      return this.installation;
   }

   @Nonnull
   synchronized WorldMapImageCache.Reset install(@Nullable IWorldMap generator, @Nonnull WorldMapSettings settings) {
      // Old entries are dropped, but their futures are handed back in the Reset rather than
      // completed here, so the caller completes them, for example with settle.
      List<CompletableFuture<MapImage>> pending = this.detachAll();
      this.installation = new WorldMapImageCache.Installation(generator, settings);
      return new WorldMapImageCache.Reset(this.installation, pending);
   }

   @Nullable
   synchronized MapImage get(long index) {
      WorldMapImageCache.Entry entry = this.entries.get(index);
      return entry == null ? null : entry.image;
   }

   synchronized boolean contains(long index) {
      return this.entries.containsKey(index);
   }

   @Nonnull
   synchronized CompletableFuture<MapImage> request(long index) {
      // With no generator or the map disabled, nothing is cached or queued and the caller gets
      // null at once.
      if (this.installation.generator != null && this.installation.settings.getSettingsPacket().enabled) {
         WorldMapImageCache.Entry entry = this.entries.get(index);
         if (entry != null) {
            // Concurrent requests for one index share a single future, so a chunk is queued at
            // most once until its entry is dropped.
            return entry.image == null ? entry.future : CompletableFuture.completedFuture(entry.image);
         } else {
            entry = new WorldMapImageCache.Entry(index);
            this.entries.put(index, entry);
            this.pendingRequests.put(index, entry);
            return entry.future;
         }
      } else {
         return CompletableFuture.completedFuture(null);
      }
   }

   void generateBatch(@Nonnull World world, int limit, @Nonnull Consumer<Throwable> onFailure) {
      // Each pass dequeues one entry under the lock and calls the generator outside it, so request
      // and invalidate do not wait on generation.
      for (int dispatched = 0; dispatched < limit; dispatched++) {
         WorldMapImageCache.Installation active;
         WorldMapImageCache.Entry entry;
         synchronized (this) {
            // Read once per pass so this entry uses one generator and one settings object; if
            // install detaches the entry meanwhile, publish discards the result.
            active = this.installation;
            if (active.generator == null || this.pendingRequests.isEmpty()) {
               return;
            }

            entry = this.pendingRequests.removeFirst();
         }

         // Images are 32 pixels per side times the scale, floored: a scale of 1.5 gives 48.
         int imageSize = MathUtil.fastFloor(32.0F * active.settings.getImageScale());

         try {
            CompletableFuture<WorldMap> future = active.generator.generate(world, imageSize, imageSize, LongSet.of(entry.index));
            // A null future counts as no image, so the entry is removed and its requesters get
            // null.
            if (future == null) {
               this.complete(entry, null);
            } else {
               future.whenComplete((worldMap, error) -> {
                  if (error != null) {
                     this.fail(entry, error);
                     onFailure.accept(error);
                  } else {
                     this.complete(entry, worldMap);
                  }
               });
            }
         } catch (Exception error) {
            // A synchronous throw from generate is handled like an asynchronous failure.
            this.fail(entry, error);
            onFailure.accept(error);
         }
      }
   }

   private void complete(@Nonnull WorldMapImageCache.Entry entry, @Nullable WorldMap worldMap) {
      this.settle(entry, worldMap, null);
   }

   private void fail(@Nonnull WorldMapImageCache.Entry entry, @Nonnull Throwable error) {
      this.settle(entry, null, error);
   }

   private void settle(@Nonnull WorldMapImageCache.Entry entry, @Nullable WorldMap worldMap, @Nullable Throwable error) {
      MapImage image;
      synchronized (this) {
         // Only the map update holds the lock; the future is completed after release so dependent
         // callbacks never run inside the monitor.
         image = this.publish(entry, worldMap);
      }

      Throwable failure = error;
      // With no error and no image, the map may carry a per-chunk failure for this index; the
      // warning is logged at most once a minute.
      if (error == null && image == null && worldMap != null) {
         failure = (Throwable)worldMap.getFailures().get(entry.index);
         if (failure != null) {
            LOGGER.at(Level.WARNING)
               .atMostEvery(1, TimeUnit.MINUTES)
               .withCause(failure)
               .log("World map image at %d, %d failed to render", ChunkUtil.xOfChunkIndex(entry.index), ChunkUtil.zOfChunkIndex(entry.index));
         }
      }

      if (failure != null) {
         entry.future.completeExceptionally(failure);
      } else {
         entry.future.complete(image);
      }
   }

   @Nullable
   private MapImage publish(@Nonnull WorldMapImageCache.Entry entry, @Nullable WorldMap worldMap) {
      // If the entry was dropped or replaced by a newer request, the stale result is discarded and
      // the current entry left untouched.
      if (this.entries.get(entry.index) != entry) {
         return null;
      }

      MapImage image = worldMap == null ? null : (MapImage)worldMap.getChunks().get(entry.index);
      if (image == null) {
         // Removing the entry lets a later request queue the chunk again instead of getting this
         // empty result.
         this.entries.remove(entry.index);
         return null;
      } else {
         entry.image = image;
         return image;
      }
   }

   /**
    * Drops every entry and completes all their futures with null once the lock is released.
    */
   void clear() {
      List<CompletableFuture<MapImage>> pending;
      synchronized (this) {
         pending = this.detachAll();
      }

      settle(pending);
   }

   void invalidate(@Nonnull LongSet indices) {
      this.invalidate(indices, false);
   }

   @Nonnull
   LongSet invalidateForRefresh(@Nonnull LongSet indices) {
      return this.invalidate(indices, true);
   }

   // When deferring, entries already being rendered are kept and returned instead of being dropped.
   private LongSet invalidate(@Nonnull LongSet indices, boolean deferRendering) {
      ArrayList<CompletableFuture<MapImage>> pending = new ArrayList<>();
      LongOpenHashSet deferred = new LongOpenHashSet();
      synchronized (this) {
         LongIterator iterator = indices.iterator();

         while (iterator.hasNext()) {
            long index = iterator.nextLong();
            WorldMapImageCache.Entry entry = this.entries.get(index);
            // Indices with no entry are skipped.
            if (entry != null) {
               // An entry counts as rendering once dequeued until its future completes; publish
               // sets the image before settle completes the future, so an entry with an image but
               // an open future is still deferred. Queued entries are always dropped.
               if (deferRendering && !this.pendingRequests.containsKey(index) && (entry.image == null || !entry.future.isDone())) {
                  deferred.add(index);
               } else {
                  this.entries.remove(index);
                  this.pendingRequests.remove(index);
                  pending.add(entry.future);
               }
            }
         }
      }

      settle(pending);
      return deferred;
   }

   @Nonnull
   synchronized Long2ObjectOpenHashMap<WorldMapImageCache.Entry> snapshot() {
      Long2ObjectOpenHashMap<WorldMapImageCache.Entry> result = new Long2ObjectOpenHashMap(this.entries.size());
      ObjectIterator<Long2ObjectMap.Entry<WorldMapImageCache.Entry>> iterator = this.entries.long2ObjectEntrySet().fastIterator();

      while (iterator.hasNext()) {
         Long2ObjectMap.Entry<WorldMapImageCache.Entry> entry = iterator.next();
         if (entry.getValue().image != null) {
            result.put(entry.getLongKey(), entry.getValue());
         }
      }

      return result;
   }

   /**
    * Ages one entry: visibility resets its countdown to keepAlive, otherwise it drops by one and
    * the entry is removed at zero or below. With keepAlive 3, the third invisible call in a row
    * removes it; a fresh entry starts at 0 and goes on the first.
    */
   boolean expire(long index, @Nonnull WorldMapImageCache.Entry expected, boolean visible, int keepAlive) {
      synchronized (this) {
         // The entry was dropped or replaced since the caller captured it, so there is nothing to
         // age.
         if (this.entries.get(index) != expected) {
            return false;
         }

         if (visible) {
            expected.keepAlive = keepAlive;
            return false;
         }

         if (--expected.keepAlive > 0) {
            return false;
         }

         this.entries.remove(index);
      }

      // Has no effect on a future already completed with its image.
      expected.future.complete(null);
      return true;
   }

   @Nonnull
   private List<CompletableFuture<MapImage>> detachAll() {
      ArrayList<CompletableFuture<MapImage>> pending = new ArrayList<>();

      for (WorldMapImageCache.Entry entry : this.entries.values()) {
         pending.add(entry.future);
      }

      this.entries.clear();
      this.pendingRequests.clear();
      return pending;
   }

   /**
    * Completing with null has no effect on futures that already completed.
    */
   static void settle(@Nonnull List<CompletableFuture<MapImage>> pending) {
      for (CompletableFuture<MapImage> future : pending) {
         future.complete(null);
      }
   }

   static record Installation(@Nullable IWorldMap generator, @Nonnull WorldMapSettings settings) {
   }

   static record Reset(@Nonnull WorldMapImageCache.Installation installation, @Nonnull List<CompletableFuture<MapImage>> pending) {
   }

   /**
    * One chunk's request state: the future all requesters share, the image once published, and the
    * countdown that expire uses.
    */
   static final class Entry {
      private final long index;
      private final CompletableFuture<MapImage> future = new CompletableFuture<>();
      @Nullable
      private MapImage image;
      private int keepAlive;

      private Entry(long index) {
         this.index = index;
      }
   }
}
