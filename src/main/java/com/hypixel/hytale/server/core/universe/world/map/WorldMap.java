/*
 * Collects the result of rendering part of the world map in two maps keyed by chunk index: images
 * for the chunks that rendered, and the thrown error for the chunks that did not. The live maps
 * are returned, so callers fill and read them directly.
 */
package com.hypixel.hytale.server.core.universe.world.map;

import com.hypixel.hytale.protocol.packets.worldmap.MapImage;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import javax.annotation.Nonnull;

/**
 * A rendered piece of the world map: an image per chunk index, and the failure of each chunk that could not be
 * rendered.
 */
public class WorldMap {
   /**
    * Primitive long keys, so a chunk index is stored without boxing.
    */
   private final Long2ObjectMap<MapImage> chunks = new Long2ObjectOpenHashMap<>();
   private final Long2ObjectMap<Throwable> failures = new Long2ObjectOpenHashMap<>();

   @Nonnull
   public Long2ObjectMap<MapImage> getChunks() {
      return this.chunks;
   }

   @Nonnull
   public Long2ObjectMap<Throwable> getFailures() {
      return this.failures;
   }
}
