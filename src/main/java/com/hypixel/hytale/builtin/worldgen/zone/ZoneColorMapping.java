/*
 * Stores, by mask color, the zones that claim that color. Adding the same color again replaces the
 * earlier array instead of merging with it.
 */
package com.hypixel.hytale.builtin.worldgen.zone;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Which zones claim each mask color.
 */
public final class ZoneColorMapping {
   private final Int2ObjectOpenHashMap<Zone[]> zones = new Int2ObjectOpenHashMap<>();

   public void add(int rgb, @Nonnull Zone[] zones) {
      this.zones.put(rgb, zones);
   }

   @Nullable
   public Zone[] get(int rgb) {
      // Null when no zone claims the color; ZonePatternGenerator falls back to its first zone
      // then.
      return this.zones.get(rgb);
   }
}
