/*
 * Finds the cell point nearest a horizontal position. nearest mixes the caller's seed with this
 * generator's own seed, hands that seed, the evaluator and a fresh CellPoint to the cell distance
 * function, and returns the point once it has been filled.
 */
package com.hypixel.hytale.procedurallib.logic.point;

import com.hypixel.hytale.procedurallib.logic.cell.CellDistanceFunction;
import com.hypixel.hytale.procedurallib.logic.cell.CellPoint;
import com.hypixel.hytale.procedurallib.logic.cell.evaluator.PointEvaluator;

import javax.annotation.Nonnull;

/**
 * Points on a grid of cells, placed by the evaluator. Its own seed is mixed into the caller's, so
 * generators with different seeds scatter differently.
 */
public class PointGenerator implements IPointGenerator {
   private final int seed;
   @Nonnull
   private final CellDistanceFunction cells;
   @Nonnull
   private final PointEvaluator evaluator;

   public PointGenerator(int seed, @Nonnull CellDistanceFunction cells, @Nonnull PointEvaluator evaluator) {
      this.seed = seed;
      this.cells = cells;
      this.evaluator = evaluator;
   }

   @Nonnull
   @Override
   public CellPoint nearest(int seed, double x, double z) {
      CellPoint result = new CellPoint();
      // Seed 2 with an own seed of 5 gives 2 * 31 + 5 = 67; large seeds wrap around in int
      // arithmetic.
      this.cells.nearest(seed * 31 + this.seed, x, z, this.evaluator, result);
      return result;
   }

   @Override
   public double getInterval() {
      return 1.0;
   }
}
