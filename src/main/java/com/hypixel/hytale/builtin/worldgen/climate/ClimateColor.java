/*
 * Holds the four zone colors one climate gives, as public final fields chosen by
 * ClimateMaskProvider from the continent value.
 */
package com.hypixel.hytale.builtin.worldgen.climate;

/**
 * The zone colors (0xRRGGBB, -1 for none) a climate emits on land, on the shore, in the ocean
 * and in the shallow ocean.
 */
public final class ClimateColor {
   public final int land;
   public final int shore;
   public final int ocean;
   public final int shallowOcean;

   public ClimateColor(int land, int shore, int ocean, int shallowOcean) {
      this.land = land;
      this.shore = shore;
      this.ocean = ocean;
      this.shallowOcean = shallowOcean;
   }
}
