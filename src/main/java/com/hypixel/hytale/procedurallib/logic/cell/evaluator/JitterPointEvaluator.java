/*
 * Wraps another evaluator and moves the offered point before delegating; the searched position and
 * the cell are passed on as given.
 */
package com.hypixel.hytale.procedurallib.logic.cell.evaluator;

import com.hypixel.hytale.procedurallib.logic.GeneralNoise;
import com.hypixel.hytale.procedurallib.logic.cell.CellPoint;
import com.hypixel.hytale.procedurallib.logic.cell.jitter.CellJitter;

import javax.annotation.Nonnull;

/**
 * Moves each cell's point by a random share of the jitter, fixed per seed and cell, then hands it
 * on.
 */
public record JitterPointEvaluator(@Nonnull PointEvaluator evaluator, @Nonnull CellJitter jitter) implements PointEvaluator {
   @Override
   public void evalPoint(int seed, double x, double z, int cellX, int cellZ, double pointX, double pointZ, @Nonnull CellPoint result) {
      // The random value minus 0.5 lies in [-0.5, 0.5), so a jitter of 1 moves a point up to half
      // a cell. With jitter 0.8, a draw of 0.75 shifts x by 0.2. seed + 3 and seed + 4 give x and
      // z separate draws per cell.
      double jitteredX = pointX + this.jitter.x() * (GeneralNoise.random(seed + 3, cellX, cellZ) - 0.5);
      double jitteredZ = pointZ + this.jitter.z() * (GeneralNoise.random(seed + 4, cellX, cellZ) - 0.5);
      this.evaluator.evalPoint(seed, x, z, cellX, cellZ, jitteredX, jitteredZ, result);
   }
}
