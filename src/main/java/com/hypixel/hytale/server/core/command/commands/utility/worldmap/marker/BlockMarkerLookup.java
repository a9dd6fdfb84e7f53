/*
 * Static helpers that scan a world's block map marker resource and return the markers that have an
 * id. One helper returns every such marker, one returns the ids of the discoverable ones, and one
 * returns the markers whose id matches typed input. Each helper makes a single pass with the
 * resource's forEach and skips markers whose id is null.
 */
package com.hypixel.hytale.server.core.command.commands.utility.worldmap.marker;

import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.meta.state.BlockMapMarkersResource;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;

final class BlockMarkerLookup {
   /**
    * Orders matches by x, then z, then y. For example, (1, 5, 2) sorts before (1, 0, 3) because z
    * 2 is less than 3.
    */
   @Nonnull
   private static final Comparator<BlockMarkerLookup.Match> POSITION_ORDER = Comparator.comparingInt(BlockMarkerLookup.Match::x)
      .thenComparingInt(BlockMarkerLookup.Match::z)
      .thenComparingInt(BlockMarkerLookup.Match::y);

   private BlockMarkerLookup() {
   }

   @Nonnull
   static List<BlockMarkerLookup.Match> findAll(@Nonnull World world) {
      ArrayList<BlockMarkerLookup.Match> matches = new ArrayList<>();
      BlockMapMarkersResource.get(world).forEach((x, y, z, markerData) -> {
         if (markerData.getMarkerId() != null) {
            matches.add(new BlockMarkerLookup.Match(x, y, z, markerData));
         }
      });
      return matches;
   }

   @Nonnull
   static List<String> findAllDiscoverable(@Nonnull World world) {
      ArrayList<String> matches = new ArrayList<>();
      BlockMapMarkersResource.get(world).forEach((x, y, z, markerData) -> {
         if (markerData.getMarkerId() != null) {
            if (markerData.isDiscoverable()) {
               matches.add(markerData.getMarkerId());
            }
         }
      });
      return matches;
   }

   @Nonnull
   static List<BlockMarkerLookup.Match> findByIdPrefix(@Nonnull World world, @Nonnull String input) {
      ArrayList<BlockMarkerLookup.Match> exactMatches = new ArrayList<>();
      ArrayList<BlockMarkerLookup.Match> prefixMatches = new ArrayList<>();
      BlockMapMarkersResource.get(world).forEach((x, y, z, markerData) -> {
         String markerId = markerData.getMarkerId();
         if (markerId != null) {
            if (markerId.equalsIgnoreCase(input)) {
               exactMatches.add(new BlockMarkerLookup.Match(x, y, z, markerData));
            } else if (markerId.regionMatches(true, 0, input, 0, input.length())) {
               prefixMatches.add(new BlockMarkerLookup.Match(x, y, z, markerData));
            }
         }
      });
      List<BlockMarkerLookup.Match> matches = exactMatches.isEmpty() ? prefixMatches : exactMatches;
      // Whichever list is kept is sorted in place by position.
      matches.sort(POSITION_ORDER);
      return matches;
   }

   /**
    * A marker's block coordinates paired with its stored marker data.
    */
   record Match(int x, int y, int z, @Nonnull BlockMapMarkersResource.BlockMapMarkerData data) {
   }
}
