/*
 * Produces map images for a set of chunk indices at a given image size, and string-keyed points of
 * interest for a world, both as futures.
 */
package com.hypixel.hytale.server.core.universe.world.worldmap;

import com.hypixel.hytale.protocol.packets.worldmap.MapMarker;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.map.WorldMap;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

public interface IWorldMap {
   WorldMapSettings getWorldMapSettings();

   CompletableFuture<WorldMap> generate(World world, int imageWidth, int imageHeight, LongSet chunkIndices);

   CompletableFuture<Map<String, MapMarker>> generatePointsOfInterest(World world);

   /**
    * Empty by default, so implementations with nothing to release need not override it.
    */
   default void shutdown() {
   }
}
