/*
 * evalPoint is called once per cell during a search. Implementations chain by wrapping: each one
 * moves the point or filters the cell before handing on, and the innermost one offers to the
 * shared result.
 */
package com.hypixel.hytale.procedurallib.logic.cell.evaluator;

import com.hypixel.hytale.procedurallib.condition.IDoubleCondition;
import com.hypixel.hytale.procedurallib.logic.cell.CellPoint;
import com.hypixel.hytale.procedurallib.logic.cell.PointDistanceFunction;
import com.hypixel.hytale.procedurallib.logic.cell.jitter.CellJitter;
import com.hypixel.hytale.procedurallib.supplier.IDoubleRange;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Places the point of one cell, decides whether the cell has one, and offers it with its distance
 * from the searched position (x, z) to the result.
 */
public interface PointEvaluator {
   void evalPoint(int seed, double x, double z, int cellX, int cellZ, double pointX, double pointZ, @Nonnull CellPoint result);

   /**
    * The evaluator for a point grid: distances by {@code distance}, points kept where
    * {@code density} holds and moved away by {@code distanceModifier} (both optional), cells
    * skipped by {@code mode} when {@code skip} is above 0, and points jittered.
    */
   @Nonnull
   static PointEvaluator of(
      @Nonnull PointDistanceFunction distance,
      @Nullable IDoubleCondition density,
      @Nullable IDoubleRange distanceModifier,
      int skip,
      @Nonnull SkipCellPointEvaluator.Mode mode,
      @Nonnull CellJitter jitter
   ) {
      // The build order sets the call order: jitter runs first, then the skip filter, then density
      // and distance, so skipped cells never reach the density test.
      PointEvaluator evaluator = new NormalPointEvaluator(distance, density, distanceModifier);
      // A skip of 0 or below adds no filter, so every cell is considered.
      if (skip > 0) {
         evaluator = new SkipCellPointEvaluator(evaluator, skip, mode);
      }

      // Jitter always wraps the outside, so even a jitter of 0 adds a layer, one that leaves
      // points where they are.
      return new JitterPointEvaluator(evaluator, jitter);
   }
}
