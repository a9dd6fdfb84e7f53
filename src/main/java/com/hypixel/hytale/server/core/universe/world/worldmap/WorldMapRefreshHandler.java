/*
 * Batches world-map chunk changes and, about once per second, sends image refreshes to the players
 * whose map trackers follow those chunks. Chunk and heightmap events add packed chunk indices to
 * the changed set under a lock. Each tick drains that set, asks the target to invalidate the
 * images and puts back any chunks the target defers. It then keeps only chunks some tracker still
 * follows and releases at most 256 queued chunks per round, oldest first. The target calls run
 * outside the lock, so a generation counter bumped by clear lets a tick drop a batch that a clear
 * overtook.
 */
package com.hypixel.hytale.server.core.universe.world.worldmap;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.util.MathUtil;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldMapTracker;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.worldmap.provider.chunk.ChunkWorldMap;

import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.BitSet;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

public final class WorldMapRefreshHandler {
   static final float REFRESH_INTERVAL = 1.0F;
   static final int MAX_REFRESHES = 256;
   private final WorldMapRefreshHandler.Target target;
   private final Object lock = new Object();
   /**
    * Chunks reported since the last round, plus chunks whose invalidation the target deferred; the
    * linked set drops duplicates and keeps arrival order.
    */
   private final LongSet changed = new LongLinkedOpenHashSet();
   /**
    * Chunks already invalidated and waiting for a refresh slot; drained from the front, so the
    * oldest go first when more than 256 are queued.
    */
   private final LongLinkedOpenHashSet pending = new LongLinkedOpenHashSet();
   /**
    * Bumped by each clear so a tick working on a snapshot can tell that the snapshot is stale.
    */
   private long generation;
   /**
    * Seconds left until the next refresh round; tick counts it down from 1.
    */
   private float remaining = 1.0F;

   WorldMapRefreshHandler(@Nonnull WorldMapManager manager, @Nonnull World world) {
      this(new WorldMapRefreshHandler.WorldTarget(world, manager));
   }

   /**
    * Accepts any Target, so the batching logic can run without a live world.
    */
   WorldMapRefreshHandler(@Nonnull WorldMapRefreshHandler.Target target) {
      this.target = target;
   }

   /**
    * Records one chunk for the next round; while the target is disabled nothing is recorded, so no
    * backlog builds up.
    */
   void onChunkChanged(int chunkX, int chunkZ) {
      if (this.target.enabled()) {
         synchronized (this.lock) {
            this.changed.add(ChunkUtil.indexChunk(chunkX, chunkZ));
         }
      }
   }

   /**
    * Records the chunks picked by the nine-bit mask from getChangeMask, centred on the given
    * chunk.
    */
   void onHeightmapChanged(int chunkX, int chunkZ, int changeMask) {
      if (changeMask != 0 && this.target.enabled()) {
         synchronized (this.lock) {
            int mask = changeMask;

            while (mask != 0) {
               int idx = Integer.numberOfTrailingZeros(mask);
               // Bit idx maps to offset (idx % 3 - 1, idx / 3 - 1), so bit 0 is (-1, -1) and bit 8
               // is (1, 1); long arithmetic stops chunkX + 1 from wrapping at Integer.MAX_VALUE,
               // and neighbours outside int range are skipped.
               long neighborX = (long) chunkX + idx % 3 - 1L;
               long neighborZ = (long) chunkZ + idx / 3 - 1L;
               if (neighborX >= -2147483648L
                  && neighborX <= 2147483647L
                  && neighborZ >= -2147483648L
                  && neighborZ <= 2147483647L) {
                  this.changed.add(ChunkUtil.indexChunk((int)neighborX, (int)neighborZ));
               }

               // Clears the lowest set bit so each marked neighbour is visited once.
               mask &= mask - 1;
            }
         }
      }
   }

   void tick(float dt) {
      // While disabled, queued work is dropped and the timer restarts from a full interval.
      if (!this.target.enabled()) {
         this.clear();
         this.remaining = 1.0F;
      } else {
         this.remaining -= dt;
         // The negated comparison lets a NaN timer trigger a round too; the timer restarts at 1
         // and does not carry the overshoot.
         if (!(this.remaining > 0.0F)) {
            this.remaining = 1.0F;
            LongSet due;
            LongSet candidates;
            long batchGeneration;
            synchronized (this.lock) {
               if (this.changed.isEmpty() && this.pending.isEmpty()) {
                  return;
               }

               // Copies are taken under the lock so the target calls below can run unlocked while
               // new changes keep arriving.
               due = new LongLinkedOpenHashSet(this.changed);
               candidates = new LongOpenHashSet(this.pending);
               this.changed.clear();
               batchGeneration = this.generation;
            }

            // Chunks the target returns as deferred are taken out of this batch and go back into
            // changed for the next round.
            LongSet deferred = due.isEmpty() ? new LongOpenHashSet() : this.target.invalidate(due);
            due.removeAll(deferred);
            candidates.addAll(due);
            // Candidates are the old pending chunks plus this round's invalidated ones; only those
            // that some player tracker follows survive.
            LongSet tracked = this.target.trackedChunks(candidates);
            due.retainAll(tracked);
            LongOpenHashSet refresh = new LongOpenHashSet();
            synchronized (this.lock) {
               // A clear() while the batch was being prepared makes its results stale
               if (this.generation != batchGeneration) {
                  return;
               }

               // Pending chunks that no tracker follows any more are dropped, and fresh chunks are
               // appended after older ones; a chunk already pending keeps its place.
               this.changed.addAll(deferred);
               this.pending.retainAll(tracked);
               this.pending.addAll(due);

               // The rest stay pending and are checked against the trackers again next round.
               while (!this.pending.isEmpty() && refresh.size() < 256) {
                  refresh.add(this.pending.removeFirstLong());
               }
            }

            if (!refresh.isEmpty()) {
               this.target.refresh(refresh);
            }
         }
      }
   }

   /**
    * Drops all queued chunks and makes any tick that is between its two locked sections discard
    * its batch.
    */
   void clear() {
      synchronized (this.lock) {
         this.changed.clear();
         this.pending.clear();
         this.generation++;
      }
   }

   boolean enabled() {
      return this.target.enabled();
   }

   /**
    * Routes a chunk change from a chunk store to its world's handler.
    */
   public static void onChunkChanged(@Nonnull Store<ChunkStore> store, int chunkX, int chunkZ) {
      store.getExternalData()
         .getWorld()
         .getWorldMapManager()
         .getRefreshHandler()
         .onChunkChanged(chunkX, chunkZ);
   }

   public static void onHeightmapChanged(@Nonnull Store<ChunkStore> store, int chunkX, int chunkZ, @Nonnull BitSet changes) {
      WorldMapManager manager = store.getExternalData().getWorld().getWorldMapManager();
      if (manager.getRefreshHandler().enabled()) {
         // The image size is 32 times the map's image scale, floored; a scale of 0.5 gives 16.
         int imageSize = MathUtil.fastFloor(32.0F * manager.getWorldMapSettings().getImageScale());
         int changeMask = getChangeMask(changes, imageSize);
         manager.getRefreshHandler().onHeightmapChanged(chunkX, chunkZ, changeMask);
      }
   }

   // Bit (dz + 1) * 3 + (dx + 1) marks the chunk at offset (dx, dz); bit 4 is the chunk itself
   static int getChangeMask(@Nonnull BitSet changes, int imageSize) {
      // An empty change set marks nothing; any other set marks at least the chunk itself (bit 4,
      // value 16).
      if (changes.isEmpty()) {
         return 0;
      } else {
         int mask = 16;
         if (imageSize <= 0) {
            return mask;
         } else {
            // Only columns on the sampling grid affect the image: at imageSize 16, step is 2 and
            // lastSample is 30, so columns 0, 2, ..., 30 count; at imageSize 64, step is 1 and
            // lastSample is 31.
            int step = Math.max(1, 32 / imageSize);
            int lastSample = (Math.min(32, imageSize) - 1) * step;

            for (int change = changes.nextSetBit(0); change >= 0; change = changes.nextSetBit(change + 1)) {
               int x = ChunkUtil.xFromColumn(change);
               int z = ChunkUtil.zFromColumn(change);
               if (x <= lastSample && z <= lastSample && x % step == 0 && z % step == 0) {
                  // A sample on an edge also marks the neighbouring chunk on that side; at
                  // imageSize 16, column x 0, z 30 gives dx in {-1, 0} and dz in {0, 1}, setting
                  // bits 3, 4, 6 and 7 for a mask of 216.
                  int minX = x == 0 ? -1 : 0;
                  int minZ = z == 0 ? -1 : 0;
                  int maxX = x == lastSample ? 1 : 0;
                  int maxZ = z == lastSample ? 1 : 0;

                  for (int dz = minZ; dz <= maxZ; dz++) {
                     for (int dx = minX; dx <= maxX; dx++) {
                        mask |= 1 << (dz + 1) * 3 + (dx + 1);
                     }
                  }
               }
            }

            return mask;
         }
      }
   }

   /**
    * Binds the handler to a live world, where tracker queries and refreshes go to the map tracker
    * of each player currently in it.
    */
   private record WorldTarget(@Nonnull World world, @Nonnull WorldMapManager manager) implements WorldMapRefreshHandler.Target {
      @Override
      public boolean enabled() {
         // Refreshing applies only while the map is enabled and its generator is a ChunkWorldMap.
         return this.manager.isWorldMapEnabled() && this.manager.getGenerator() instanceof ChunkWorldMap;
      }

      @Nonnull
      @Override
      public LongSet invalidate(@Nonnull LongSet chunks) {
         return this.manager.invalidateImagesForRefresh(chunks);
      }

      @Nonnull
      @Override
      public LongSet trackedChunks(@Nonnull LongSet candidates) {
         LongOpenHashSet tracked = new LongOpenHashSet();
         // Each tracker adds the candidates it follows into one shared set, so the result is the
         // union over all players.
         this.forEachTracker(tracker -> tracker.addTrackedCandidates(candidates, tracked));
         return tracked;
      }

      @Override
      public void refresh(@Nonnull LongSet chunks) {
         this.forEachTracker(tracker -> tracker.refreshChunks(chunks));
      }

      private void forEachTracker(@Nonnull Consumer<WorldMapTracker> action) {
         for (PlayerRef ref : this.world.getPlayerRefs()) {
            action.accept(ref.getWorldMapTracker());
         }
      }
   }

   /**
    * Operations the handler needs from its surroundings: invalidate returns the chunks it
    * deferred, and trackedChunks returns the candidates that are still followed.
    */
   interface Target {
      boolean enabled();

      @Nonnull
      LongSet invalidate(@Nonnull LongSet chunks);

      @Nonnull
      LongSet trackedChunks(@Nonnull LongSet candidates);

      void refresh(@Nonnull LongSet chunks);
   }
}
