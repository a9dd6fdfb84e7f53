/*
 * Implements a cell distance function whose nearest lookup returns the query position itself.
 * Noise sampled through it is read at the exact coordinates, not at a snapped cell centre.
 */
package com.hypixel.hytale.builtin.worldgen.climate;

import com.hypixel.hytale.procedurallib.logic.cell.CellDistanceFunction;
import com.hypixel.hytale.procedurallib.logic.cell.CellPoint;
import com.hypixel.hytale.procedurallib.logic.cell.evaluator.PointEvaluator;

import javax.annotation.Nonnull;

/**
 * A grid whose nearest point is the searched position itself, so climate noise is read
 * unsnapped.
 */
public final class DirectGrid implements CellDistanceFunction {
   public static final DirectGrid INSTANCE = new DirectGrid();

   private DirectGrid() {
   }

   @Override
   public int getCellX(double x, double z) {
      // Math.floor rather than a plain cast keeps negative coordinates in the correct cell: x =
      // -0.5 gives cell -1, not 0.
      return (int)Math.floor(x);
   }

   @Override
   public int getCellZ(double x, double z) {
      return (int)Math.floor(z);
   }

   @Override
   public double getCentreX(int cellX, int cellZ) {
      return cellX + 0.5;
   }

   @Override
   public double getCentreZ(int cellX, int cellZ) {
      return cellZ + 0.5;
   }

   @Override
   public void nearest(int seed, double x, double z, @Nonnull PointEvaluator evaluator, @Nonnull CellPoint result) {
      // Offers the exact x and z with distance 0 instead of the cell centre. The seed and the
      // evaluator are ignored.
      result.offer(this.getCellX(x, z), this.getCellZ(x, z), x, z, 0.0);
   }
}
