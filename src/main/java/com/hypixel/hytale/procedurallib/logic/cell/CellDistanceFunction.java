/*
 * Implementations only map positions to cells and cells to centres. The default nearest walks the
 * 5 by 5 block of cells around the holding cell and hands each centre to the evaluator, which
 * places and filters the point while the result keeps the minimum.
 */
package com.hypixel.hytale.procedurallib.logic.cell;

import com.hypixel.hytale.procedurallib.logic.cell.evaluator.PointEvaluator;

import javax.annotation.Nonnull;

/**
 * The geometry of a grid of cells on the plane: which cell holds a position and where each
 * cell's centre lies.
 */
public interface CellDistanceFunction {
   /**
    * How many cells around the holding one a search visits in each direction.
    */
   int SEARCH_RADIUS = 2;

   int getCellX(double x, double z);

   int getCellZ(double x, double z);

   double getCentreX(int cellX, int cellZ);

   double getCentreZ(int cellX, int cellZ);

   /**
    * Offers the point of each cell near (x, z), as the evaluator places and keeps it, to the
    * result, which ends up with the nearest.
    */
   default void nearest(int seed, double x, double z, @Nonnull PointEvaluator evaluator, @Nonnull CellPoint result) {
      // The result is not reset here, so it must start fresh at infinite distance, or it keeps any
      // nearer point from an earlier search.
      int cellX = this.getCellX(x, z);
      int cellZ = this.getCellZ(x, z);

      for (int cx = cellX - SEARCH_RADIUS; cx <= cellX + SEARCH_RADIUS; cx++) {
         for (int cz = cellZ - SEARCH_RADIUS; cz <= cellZ + SEARCH_RADIUS; cz++) {
            evaluator.evalPoint(seed, x, z, cx, cz, this.getCentreX(cx, cz), this.getCentreZ(cx, cz), result);
         }
      }
   }
}
