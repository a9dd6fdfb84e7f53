/*
 * A filter in an evaluator chain: it computes an index for each cell and hands on only the cells
 * whose index is a multiple of skip + 1. DEFAULT_MODE is CHECKERBOARD.
 */
package com.hypixel.hytale.procedurallib.logic.cell.evaluator;

import com.hypixel.hytale.procedurallib.logic.GeneralNoise;
import com.hypixel.hytale.procedurallib.logic.cell.CellPoint;

import javax.annotation.Nonnull;

/**
 * Leaves out cells so that of every {@code skip + 1} cells only one keeps its point.
 */
public record SkipCellPointEvaluator(@Nonnull PointEvaluator evaluator, int skip, @Nonnull SkipCellPointEvaluator.Mode mode) implements PointEvaluator {
   public static final SkipCellPointEvaluator.Mode DEFAULT_MODE = SkipCellPointEvaluator.Mode.CHECKERBOARD;

   @Override
   public void evalPoint(int seed, double x, double z, int cellX, int cellZ, double pointX, double pointZ, @Nonnull CellPoint result) {
      long index = switch (this.mode) {
         // Widened to long before adding, so the sum of two large cell coordinates cannot
         // overflow.
         case CHECKERBOARD -> (long)cellX + cellZ;
         // The random value in [0, 1), scaled by skip + 1 and truncated, gives 0..skip. With skip
         // 2, a draw of 0.3 becomes 0 and keeps the cell.
         case RANDOM -> (long)(GeneralNoise.random(seed + 5, cellX, cellZ) * (this.skip + 1));
      };
      // floorMod keeps negative indices in 0..skip, so cells on the negative side of the origin
      // follow the same pattern.
      if (Math.floorMod(index, this.skip + 1) == 0) {
         this.evaluator.evalPoint(seed, x, z, cellX, cellZ, pointX, pointZ, result);
      }
   }

   public enum Mode {
      /**
       * Keeps the cells on every (skip + 1)th diagonal; skipping 1 gives a checkerboard.
       */
      CHECKERBOARD,
      /**
       * Keeps each cell by its random value, with odds 1 in (skip + 1).
       */
      RANDOM;
   }
}
