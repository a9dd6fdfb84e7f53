/*
 * Counts markers per chunk column, in a map keyed by the packed column index, and answers whether
 * a column is wild. A column is wild when none of the 3 by 3 columns around it holds a count. The
 * marker systems call addMarker and removeMarker with block coordinates. reset() followed later by
 * enable() brackets a full refill. While disabled, Wilderness.update reports no wild cells.
 */
package com.hypixel.hytale.builtin.adventure.wilderness.resource;

import com.hypixel.hytale.builtin.adventure.wilderness.WildernessPlugin;
import com.hypixel.hytale.component.Resource;
import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import javax.annotation.Nonnull;

/**
 * Counts a world's markers of civilisation (owned beds, benches) per chunk column. A column is wild while no marker
 * stands in it or in a column next to it. The tracker is disabled until it has been filled from every loaded marker
 * once; from then on the marker systems keep it up to date.
 */
public class WildernessTracker implements Resource<ChunkStore> {
   /** Columns around a marker, in each direction, that are not wild. */
   public static final int MARKER_RADIUS = 1;
   /**
    * Maps the packed column key from ChunkUtil.indexChunk to the number of markers in that column.
    * Columns with no markers have no entry.
    */
   private final Long2IntOpenHashMap markers = new Long2IntOpenHashMap();
   /**
    * Starts true, so a new tracker reports nothing until enable() is called.
    */
   private boolean disabled = true;

   @Nonnull
   public static ResourceType<ChunkStore, WildernessTracker> getResourceType() {
      return WildernessPlugin.get().getTrackerResourceType();
   }

   @Nonnull
   public static WildernessTracker getTracker(@Nonnull World world) {
      return world.getChunkStore().getStore().getResource(getResourceType());
   }

   public boolean isDisabled() {
      return this.disabled;
   }

   /**
    * Forgets every marker and disables the tracker, before it is filled again.
    */
   public void reset() {
      this.markers.clear();
      this.disabled = true;
   }

   public void enable() {
      this.disabled = false;
   }

   public void addMarker(int blockX, int blockZ) {
      // addTo starts from the map's default value for a missing key and adds 1, so the first
      // marker in a column gives a count of 1.
      this.markers.addTo(ChunkUtil.indexChunk(ChunkUtil.chunkCoordinate(blockX), ChunkUtil.chunkCoordinate(blockZ)), 1);
   }

   public void removeMarker(int blockX, int blockZ) {
      long column = ChunkUtil.indexChunk(ChunkUtil.chunkCoordinate(blockX), ChunkUtil.chunkCoordinate(blockZ));
      // addTo returns the count before the change. If that count was 1 or less, the entry is
      // dropped. This covers a column that had no entry at all, so no zero or negative count stays
      // in the map.
      if (this.markers.addTo(column, -1) <= 1) {
         this.markers.remove(column);
      }
   }

   public boolean isWild(int chunkX, int chunkZ) {
      // Checks the column itself and its eight neighbours. One marker therefore makes a 3 by 3
      // block of columns not wild.
      for (int dx = -MARKER_RADIUS; dx <= MARKER_RADIUS; dx++) {
         for (int dz = -MARKER_RADIUS; dz <= MARKER_RADIUS; dz++) {
            if (this.markers.containsKey(ChunkUtil.indexChunk(chunkX + dx, chunkZ + dz))) {
               return false;
            }
         }
      }

      return true;
   }

   @Nonnull
   @Override
   public WildernessTracker clone() {
      WildernessTracker copy = new WildernessTracker();
      // Copies every column count into the new map, so the copy can change without touching this
      // tracker.
      copy.markers.putAll(this.markers);
      copy.disabled = this.disabled;
      return copy;
   }
}
