/*
 * Wraps another point generator so that its cells come out resized, while callers work in unscaled
 * coordinates for both the query and the result.
 */
package com.hypixel.hytale.procedurallib.logic.point;

import com.hypixel.hytale.procedurallib.logic.cell.CellPoint;

import javax.annotation.Nonnull;

/**
 * Multiplies coordinates by the scale before the search, so a cell spans 1 / scale blocks, and
 * scales the found point and distance back.
 */
public record ScaledPointGenerator(@Nonnull IPointGenerator generator, double scale) implements IPointGenerator {
   @Nonnull
   @Override
   public CellPoint nearest(int seed, double x, double z) {
      // With scale 0.5, x = 10 is searched at 5, and a point found at 3 comes back as 6; the
      // interval 1.0 likewise becomes 2.0.
      CellPoint result = this.generator.nearest(seed, x * this.scale, z * this.scale);
      result.x /= this.scale;
      result.z /= this.scale;
      result.distance /= this.scale;
      return result;
   }

   @Override
   public double getInterval() {
      return this.generator.getInterval() / this.scale;
   }
}
