/*
 * Builds the world's single ZonePatternGenerator in its constructor and hands it out together with
 * the zone array it was given. Both hold the same array, so zones[0] here is also the generator's
 * fallback zone.
 */
package com.hypixel.hytale.builtin.worldgen.zone;

import com.hypixel.hytale.builtin.worldgen.chunk.MaskProvider;
import com.hypixel.hytale.procedurallib.logic.point.IPointGenerator;

import javax.annotation.Nonnull;

/**
 * The built zones of a world and how they are laid out: by the mask's colors, the color
 * mapping, the unique zone candidates and the point generator that splits colors claimed by
 * several zones.
 */
public final class ZonePatternProvider {
   @Nonnull
   private final Zone[] zones;
   @Nonnull
   private final ZonePatternGenerator generator;

   public ZonePatternProvider(
      @Nonnull IPointGenerator pointGenerator,
      @Nonnull Zone[] zones,
      @Nonnull Zone.UniqueCandidate[] uniqueCandidates,
      @Nonnull MaskProvider maskProvider,
      @Nonnull ZoneColorMapping mapping
   ) {
      this.zones = zones;
      this.generator = new ZonePatternGenerator(pointGenerator, zones, uniqueCandidates, maskProvider, mapping);
   }

   @Nonnull
   public Zone[] getZones() {
      // Returns the array itself, not a copy, so any write to it is also seen by the generator.
      return this.zones;
   }

   @Nonnull
   public ZonePatternGenerator getGenerator() {
      return this.generator;
   }
}
