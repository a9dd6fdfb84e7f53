/*
 * Wraps another generator and translates every query by a fixed offset; the interval is the
 * wrapped generator's.
 */
package com.hypixel.hytale.procedurallib.logic.point;

import com.hypixel.hytale.procedurallib.logic.cell.CellPoint;

import javax.annotation.Nonnull;

/**
 * Shifts the point field by the offset: the search runs at the position plus the offset and the
 * point found is moved back. The y offset has no part on the plane.
 */
public final class OffsetPointGenerator implements IPointGenerator {
   @Nonnull
   private final IPointGenerator generator;
   private final double offsetX;
   private final double offsetZ;

   /**
    * offsetY is accepted but discarded, and only the x and z offsets are stored.
    */
   public OffsetPointGenerator(@Nonnull IPointGenerator generator, double offsetX, double offsetY, double offsetZ) {
      this.generator = generator;
      this.offsetX = offsetX;
      this.offsetZ = offsetZ;
   }

   @Nonnull
   @Override
   public CellPoint nearest(int seed, double x, double z) {
      CellPoint result = this.generator.nearest(seed, x + this.offsetX, z + this.offsetZ);
      // Moves the found point in place on the CellPoint the wrapped generator returned, leaving
      // its distance and cell unchanged. With an offset of 10, a search at 0 runs at 10, and a
      // point found at 10.5 is reported at 0.5.
      result.x -= this.offsetX;
      result.z -= this.offsetZ;
      return result;
   }

   @Override
   public double getInterval() {
      return this.generator.getInterval();
   }
}
