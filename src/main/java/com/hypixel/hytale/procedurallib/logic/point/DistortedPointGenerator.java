/*
 * Computes both distorted coordinates from the unmoved position and then delegates. randomX and
 * randomZ each read the original (x, z), so the z shift never sees the x shift. The interval
 * passes through unchanged.
 */
package com.hypixel.hytale.procedurallib.logic.point;

import com.hypixel.hytale.procedurallib.logic.cell.CellPoint;
import com.hypixel.hytale.procedurallib.random.ICoordinateRandomizer;

import javax.annotation.Nonnull;

/**
 * Searches at the position as the randomizer moves it, which bends the cell borders. The point
 * and distance found are those of the moved position.
 */
public record DistortedPointGenerator(@Nonnull IPointGenerator generator, @Nonnull ICoordinateRandomizer randomizer) implements IPointGenerator {
   @Nonnull
   @Override
   public CellPoint nearest(int seed, double x, double z) {
      return this.generator.nearest(seed, this.randomizer.randomX(seed, x, z), this.randomizer.randomZ(seed, x, z));
   }

   @Override
   public double getInterval() {
      return this.generator.getInterval();
   }
}
