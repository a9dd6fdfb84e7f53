/*
 * Groups the noises and thresholds a climate mask reads, plus a grid that converts world positions
 * to cell space and back.
 */
package com.hypixel.hytale.builtin.worldgen.climate;

import com.hypixel.hytale.procedurallib.logic.cell.CellDistanceFunction;
import com.hypixel.hytale.procedurallib.logic.cell.CellPoint;
import com.hypixel.hytale.procedurallib.logic.cell.evaluator.PointEvaluator;
import com.hypixel.hytale.procedurallib.property.NoiseProperty;

import javax.annotation.Nonnull;

/**
 * The climate noises: continent (land versus ocean, against the thresholds), temperature and
 * intensity, all read at the nearest point of the grid.
 */
public record ClimateNoise(
   @Nonnull ClimateNoise.Grid grid,
   @Nonnull NoiseProperty continent,
   @Nonnull NoiseProperty temperature,
   @Nonnull NoiseProperty intensity,
   @Nonnull ClimateNoise.Thresholds thresholds
) {
   /**
    * The sampling grid: cells of scale blocks, placed by the evaluator.
    */
   public record Grid(int seed, double scale, @Nonnull CellDistanceFunction cells, @Nonnull PointEvaluator evaluator) {
      @Nonnull
      public CellPoint nearest(int seed, double x, double z) {
         CellPoint point = new CellPoint();
         // Works in cell units by dividing the position by scale. The world seed is XORed with the
         // grid's own seed, so grids with different seeds lay out different cells from the same
         // world seed.
         this.cells.nearest(seed ^ this.seed, x / this.scale, z / this.scale, this.evaluator, point);
         // Scales the found point back to blocks, so with scale 64 a point at cell 3.4 lands at
         // block 217.6; each call returns a new CellPoint.
         point.x *= this.scale;
         point.z *= this.scale;
         return point;
      }
   }

   /**
    * Continent values from land up are land, from island up island; beachSize above land is
    * shore and shallowOceanSize below land shallow ocean.
    */
   public record Thresholds(double land, double island, double beachSize, double shallowOceanSize) {
   }
}
