/*
 * Wraps the zone chosen for a column; getZone returns the same value as the zone() accessor.
 */
package com.hypixel.hytale.builtin.worldgen.zone;

import javax.annotation.Nonnull;

/**
 * The zone found at a column.
 */
public record ZoneGeneratorResult(@Nonnull Zone zone) {
   @Nonnull
   public Zone getZone() {
      return this.zone;
   }
}
