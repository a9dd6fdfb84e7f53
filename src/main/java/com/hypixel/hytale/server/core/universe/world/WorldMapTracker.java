/*
 * Keeps per-player map state in three parts: a set of needed column indices rebuilt each tick, a
 * set of columns to resend filled by refreshChunks, and an image tracker that owns each column's
 * request and delivery state. tick drives these in a fixed order. Every public method takes the
 * instance lock, directly or through isNeeded(long), so callers never see a set halfway through an
 * update. All output goes through send, which writes one SetWorldMapImage packet per column.
 */
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.protocol.packets.worldmap.MapImage;
import com.hypixel.hytale.protocol.packets.worldmap.SetWorldMapImage;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.ViewSphere;
import com.hypixel.hytale.server.core.universe.world.worldmap.WorldMapManager;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One player's world map: the chunk columns around the player whose images it needs (chunk generation keeps running
 * for them even when the player cannot see them), and the image state of each, from which it requests, sends, drops
 * and resends the images.
 */
public class WorldMapTracker {
   /** How many images one player waits for at once. */
   private static final int MAX_REQUESTS = 16;
   /**
    * Owns the per-column image state and is touched only under this object's lock.
    */
   private final WorldMapImageTracker images = new WorldMapImageTracker();
   private final LongOpenHashSet needed = new LongOpenHashSet();
   private final LongOpenHashSet toResend = new LongOpenHashSet();

   public synchronized boolean isNeeded(long chunkIndex) {
      return this.needed.contains(chunkIndex);
   }

   /**
    * The map works on columns, so any section of a needed column is needed.
    */
   public boolean isNeeded(int x, int y, int z) {
      // y is ignored, e.g. sections (3, 0, 5) and (3, 9, 5) share the column index indexChunk(3,
      // 5).
      return this.isNeeded(ChunkUtil.indexChunk(x, z));
   }

   /**
    * Adds the candidates this map has images of, or is getting, to {@code tracked}.
    */
   public synchronized void addTrackedCandidates(@Nonnull LongSet candidates, @Nonnull LongSet tracked) {
      this.images.addTrackedCandidates(candidates, tracked);
   }

   /**
    * The images of these chunks changed: those this map has are sent again on its next tick.
    */
   public synchronized void refreshChunks(@Nonnull LongSet chunks) {
      // Filters through the same tracked test as addTrackedCandidates, so a chunk with neither an
      // image nor a request is not queued for resend.
      this.images.addTrackedCandidates(chunks, this.toResend);
   }

   /**
    * Called on the world thread each tick: the columns the player's view covers are needed; images of the others are
    * dropped, those refreshed are sent again, and the missing ones of loaded columns are requested, each sent once
    * ready.
    */
   public synchronized void tick(@Nonnull World world, @Nonnull PlayerRef player) {
      WorldMapManager manager = world.getWorldMapManager();
      ViewSphere view = player.getChunkTracker().getViewSphere();
      // Without a view sphere, or with the map disabled, the tick changes nothing and needed keeps
      // its previous contents.
      if (view == null || !manager.isWorldMapEnabled()) {
         return;
      }

      // Scans a square of side 2r+1 around the view centre, where r is the radius rounded down,
      // e.g. radiusSq 50 gives r = 7 and a 15 by 15 square; only columns whose columnHalfHeight is
      // 0 or more are kept.
      this.needed.clear();
      int radius = (int)Math.sqrt(view.radiusSq());
      for (int x = view.x() - radius; x <= view.x() + radius; x++) {
         for (int z = view.z() - radius; z <= view.z() + radius; z++) {
            if (view.columnHalfHeight(x, z) >= 0) {
               this.needed.add(ChunkUtil.indexChunk(x, z));
            }
         }
      }

      // The steps run in this order: columns outside needed are unloaded and the player gets a
      // null image for each; refreshed columns are delivered again; reloads and finished images
      // are handled; only then do the remaining request slots go to new columns.
      WorldMapImageTracker.ImageDelivery deliver = (index, image) -> send(player, index, image);
      this.images.unloadOutside(this.needed::contains, index -> send(player, index, null));
      this.images.refresh(this.toResend, deliver);
      // Cleared right after refresh, so each refreshChunks call causes at most one resend.
      this.toResend.clear();
      this.images.processReloads(MAX_REQUESTS, manager::requestImage, deliver);
      this.images.processReadyImages(deliver);
      // Counted after processReloads, so requests made by the reload step are already deducted,
      // e.g. if this returns 6, at most six new columns are polled this tick.
      int slots = this.images.availableRequestSlots(MAX_REQUESTS);
      // Hash-set iteration order, not distance from the player, decides which needed columns get
      // slots first.
      for (long index : this.needed) {
         if (slots == 0) {
            break;
         }

         // Columns not loaded yet have no image to draw; they are asked for once loaded.
         if (!this.images.isSettled(index)
            && !this.images.isReloadPending(index)
            && !this.images.hasRequest(index)
            && world.getChunkStore().getChunkReference(index) != null) {
            // The slot is spent even when pollImage returns an image at once, so a tick starts at
            // most as many polls as there were slots.
            slots--;
            MapImage image = this.images.pollImage(index, manager::requestImage);
            if (image != null) {
               // An image available immediately is sent now and its delivery result recorded;
               // otherwise it is left to processReadyImages on later ticks.
               this.images.finishDelivery(index, deliver.deliver(index, image));
            }
         }
      }
   }

   @Nonnull
   private static WorldMapImageTracker.DeliveryResult send(@Nonnull PlayerRef player, long index, @Nullable MapImage image) {
      // Used both for real images and, with null, for the columns dropped by unloadOutside; it
      // reports SENT without checking the write.
      player.getPacketHandler().write(new SetWorldMapImage(ChunkUtil.xOfChunkIndex(index), ChunkUtil.zOfChunkIndex(index), image));
      return WorldMapImageTracker.DeliveryResult.SENT;
   }
}
