/*
 * Unpacks a column index into x and z and passes them, together with the world's chunk store, to
 * the map refresh handler; updateChunk notifies nothing else.
 */
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.worldmap.WorldMapRefreshHandler;

import javax.annotation.Nonnull;

/**
 * Told of the chunk columns whose contents changed as a whole (a reloaded column). Each player's chunk tracker sends
 * the new column again as it enters the view; the world map makes and sends its image again.
 */
public class WorldNotificationHandler {
   @Nonnull
   private final World world;

   public WorldNotificationHandler(@Nonnull World world) {
      this.world = world;
   }

   public void updateChunk(long chunkIndex) {
      WorldMapRefreshHandler.onChunkChanged(this.world.getChunkStore().getStore(), ChunkUtil.xOfChunkIndex(chunkIndex), ChunkUtil.zOfChunkIndex(chunkIndex));
   }
}
