/*
 * The innermost evaluator: it decides whether the cell counts, measures from the searched position
 * to the point, and offers the result. EUCLIDEAN is a shared instance with neither density nor
 * modifier.
 */
package com.hypixel.hytale.procedurallib.logic.cell.evaluator;

import com.hypixel.hytale.procedurallib.condition.IDoubleCondition;
import com.hypixel.hytale.procedurallib.logic.GeneralNoise;
import com.hypixel.hytale.procedurallib.logic.cell.CellPoint;
import com.hypixel.hytale.procedurallib.logic.cell.DistanceCalculationMode;
import com.hypixel.hytale.procedurallib.logic.cell.PointDistanceFunction;
import com.hypixel.hytale.procedurallib.supplier.IDoubleRange;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Offers the point where it is. With a density, a cell keeps its point only where the density
 * holds for the cell's random value; with a distance modifier, the cell's random pick from it is
 * added to the distance.
 */
public final class NormalPointEvaluator implements PointEvaluator {
   public static final NormalPointEvaluator EUCLIDEAN = new NormalPointEvaluator(DistanceCalculationMode.EUCLIDEAN.getFunction(), null, null);
   @Nonnull
   private final PointDistanceFunction distance;
   @Nullable
   private final IDoubleCondition density;
   @Nullable
   private final IDoubleRange distanceModifier;

   public NormalPointEvaluator(@Nonnull PointDistanceFunction distance, @Nullable IDoubleCondition density, @Nullable IDoubleRange distanceModifier) {
      this.distance = distance;
      this.density = density;
      this.distanceModifier = distanceModifier;
   }

   @Override
   public void evalPoint(int seed, double x, double z, int cellX, int cellZ, double pointX, double pointZ, @Nonnull CellPoint result) {
      // Density is tested on a per-cell hashed value in 0..1. With a SingleDoubleCondition of 0.3,
      // about three cells in ten keep a point, and for a given seed they are always the same
      // cells.
      if (this.density == null || this.density.eval(GeneralNoise.random(seed + 1, cellX, cellZ))) {
         // The offset runs from the searched position to the point, and only its components reach
         // the distance function.
         double distance = this.distance.distance(pointX - x, pointZ - z);
         if (this.distanceModifier != null) {
            // The modifier is chosen with a separate hashed value at seed + 2, so a cell's added
            // distance is not tied to its density draw. A positive pick makes the cell look
            // further away, so its neighbours win more of the area around it.
            distance += this.distanceModifier.getValue(GeneralNoise.random(seed + 2, cellX, cellZ));
         }

         // A cell that fails the density test offers nothing. If every cell in the search area
         // fails, the result stays at infinite distance.
         result.offer(cellX, cellZ, pointX, pointZ, distance);
      }
   }
}
