/*
 * Tracks which map marker ids one player has revealed in one world, in a concurrent set so reveal
 * and hide may run from different threads.
 */
package com.hypixel.hytale.server.core.entity.entities.player.data;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * What a player has in one world: the map markers revealed to it.
 */
public class PlayerWorldData {
   @Nonnull
   private final Set<String> revealedMarkers = ConcurrentHashMap.newKeySet();

   public boolean isMarkerRevealed(@Nonnull String markerId) {
      return this.revealedMarkers.contains(markerId);
   }

   /**
    * Returns whether the marker was hidden before.
    */
   public boolean revealMarker(@Nonnull String markerId) {
      // Revealing a marker that is already revealed returns false and changes nothing.
      return this.revealedMarkers.add(markerId);
   }

   /**
    * Returns whether the marker was revealed before.
    */
   public boolean hideMarker(@Nonnull String markerId) {
      return this.revealedMarkers.remove(markerId);
   }
}
