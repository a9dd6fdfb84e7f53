/*
 * Moves each column's coordinates with the randomizer, seeded per call, then reads the pixel the
 * exact zoom finds at the moved point.
 */
package com.hypixel.hytale.builtin.worldgen.zoom;

import com.hypixel.hytale.procedurallib.random.ICoordinateRandomizer;

import javax.annotation.Nonnull;

/**
 * An exact zoom sampled at randomized coordinates, so the borders between mask colors wander.
 */
public final class FuzzyZoom {
   @Nonnull
   private final ICoordinateRandomizer randomizer;
   @Nonnull
   private final ExactZoom exactZoom;

   public FuzzyZoom(@Nonnull ICoordinateRandomizer randomizer, @Nonnull PixelProvider pixels, double scaleX, double scaleZ, int offsetX, int offsetZ) {
      this.randomizer = randomizer;
      this.exactZoom = new ExactZoom(pixels, scaleX, scaleZ, offsetX, offsetZ);
   }

   @Nonnull
   public ExactZoom getExactZoom() {
      return this.exactZoom;
   }

   public int generate(int seed, double x, double z) {
      // Both axes are moved from the original (x, z), so the Z offset does not depend on the new
      // X; getExactZoom still gives access to the unmoved mapping.
      return this.exactZoom.generate(this.randomizer.randomX(seed, x, z), this.randomizer.randomZ(seed, x, z));
   }
}
