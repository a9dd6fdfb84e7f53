package com.hypixel.hytale.server.core.universe.world;

/**
 * Told of the chunk columns whose contents changed as a whole (a reloaded column). Nothing is kept: a reloaded column
 * is a new entity, so each player's chunk tracker sends it again as it enters the view.
 */
public class WorldNotificationHandler {
   public void updateChunk(long chunkIndex) {
   }
}
