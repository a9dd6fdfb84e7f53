/*
 * Exercises the procedural cell point generator and the gradient noise. Without jitter, nearest is
 * expected to return the centre of the cell that holds the query, on both square and hex grids.
 * With full jitter, each point must stay inside its own unit cell and be the closest among the
 * points of nearby cells. Scale and offset wrappers change the interval and the coordinate
 * mapping, while a skip value leaves a checkerboard of cells. A threshold condition can reject
 * every candidate. The noise is checked for its range, its determinism per seed, its lattice
 * values and its continuity.
 */
package com.hypixel.hytale.procedurallib.logic.point;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.procedurallib.condition.DoubleThreshold;
import com.hypixel.hytale.procedurallib.condition.DoubleThresholdCondition;
import com.hypixel.hytale.procedurallib.logic.GeneralNoise;
import com.hypixel.hytale.procedurallib.logic.cell.CellPoint;
import com.hypixel.hytale.procedurallib.logic.cell.DistanceCalculationMode;
import com.hypixel.hytale.procedurallib.logic.cell.GridCellDistanceFunction;
import com.hypixel.hytale.procedurallib.logic.cell.HexCellDistanceFunction;
import com.hypixel.hytale.procedurallib.logic.cell.evaluator.NormalPointEvaluator;
import com.hypixel.hytale.procedurallib.logic.cell.evaluator.PointEvaluator;
import com.hypixel.hytale.procedurallib.logic.cell.evaluator.SkipCellPointEvaluator;
import com.hypixel.hytale.procedurallib.logic.cell.jitter.CellJitter;

import java.util.Random;

import org.junit.jupiter.api.Test;

class PointGeneratorTest {
   private static PointEvaluator jittered(int skip) {
      // The evaluator uses Euclidean distance and jitter of 1.0 on all three axes. The condition
      // and the argument after it are null, and skip is passed through with the default skip mode.
      return PointEvaluator.of(DistanceCalculationMode.EUCLIDEAN.getFunction(), null, null, skip, SkipCellPointEvaluator.DEFAULT_MODE, CellJitter.of(1.0, 1.0, 1.0));
   }

   @Test
   void findsTheCentreOfTheHoldingCellWithoutJitter() {
      // The query (2.3, -5.8) lies in square cell (2, -6), whose centre is (2.5, -5.5). The
      // distance is hypot(2.5 - 2.3, -5.5 + 5.8) = hypot(0.2, 0.3).
      CellPoint square = new PointGenerator(7, GridCellDistanceFunction.DISTANCE_FUNCTION, NormalPointEvaluator.EUCLIDEAN).nearest(1, 2.3, -5.8);
      assertEquals(2.5, square.x, 1e-9);
      assertEquals(-5.5, square.z, 1e-9);
      assertEquals(Math.hypot(0.2, 0.3), square.distance, 1e-9);
      CellPoint hex = new PointGenerator(7, HexCellDistanceFunction.DISTANCE_FUNCTION, NormalPointEvaluator.EUCLIDEAN).nearest(1, 3.4, 2.6);
      // The centre nearest (3.4, 2.6) is cell (2, 3) at (3.5, 3 * sqrt(3) / 2).
      assertEquals(3.5, hex.x, 1e-9);
      assertEquals(3 * Math.sqrt(3.0) / 2.0, hex.z, 1e-9);
   }

   @Test
   void jitteredPointsStayInTheirCellAndAreTheNearest() {
      // A fixed seed of 1 makes the 500 query positions, drawn from [-100, 100) on both axes, the
      // same on every run.
      PointGenerator generator = new PointGenerator(3, GridCellDistanceFunction.DISTANCE_FUNCTION, jittered(0));
      Random random = new Random(1);

      for (int i = 0; i < 500; i++) {
         double x = random.nextDouble() * 200.0 - 100.0;
         double z = random.nextDouble() * 200.0 - 100.0;
         CellPoint point = generator.nearest(42, x, z);
         // Full jitter is expected never to move a point out of its cell. For example, a point at
         // x = -3.2 must belong to cellX -4.
         assertEquals(point.cellX, (int)Math.floor(point.x));
         assertEquals(point.cellZ, (int)Math.floor(point.z));
         // No point of any nearby cell is closer: each cell's point found from its own centre.
         for (int cx = (int)Math.floor(x) - 3; cx <= (int)Math.floor(x) + 3; cx++) {
            for (int cz = (int)Math.floor(z) - 3; cz <= (int)Math.floor(z) + 3; cz++) {
               CellPoint other = generator.nearest(42, cx + 0.5, cz + 0.5);
               if (other.cellX == cx && other.cellZ == cz) {
                  assertTrue(Math.hypot(other.x - x, other.z - z) >= point.distance - 1e-9);
               }
            }
         }
      }

      // Changing the seed from 42 to 43 is expected to move the point of cell (0, 0).
      assertNotEquals(generator.nearest(42, 0.5, 0.5).x, generator.nearest(43, 0.5, 0.5).x);
   }

   @Test
   void wrappersSkipAndDensityShapeTheField() {
      // A skip value of 1 is expected to leave points only in cells where cellX + cellZ is even,
      // as the assertion in the loop checks.
      IPointGenerator checkerboard = new PointGenerator(3, GridCellDistanceFunction.DISTANCE_FUNCTION, jittered(1));
      // A scale of 0.1 widens each cell to 10 world units, which is why the interval reads 10. The
      // offset then shifts x by 5 and z by -5.
      IPointGenerator scaled = new OffsetPointGenerator(new ScaledPointGenerator(checkerboard, 0.1), 5.0, 0.0, -5.0);
      assertEquals(10.0, scaled.getInterval(), 1e-9);

      for (int i = 0; i < 100; i++) {
         CellPoint point = scaled.nearest(9, i * 7.3, i * -3.1);
         assertEquals(0, Math.floorMod(point.cellX + point.cellZ, 2));
         // Back in world units: the cell is 10 blocks wide and the field is shifted by the offset.
         assertEquals(point.cellX, (int)Math.floor((point.x + 5.0) * 0.1));
      }

      // This evaluator takes Math::hypot as its distance and a threshold condition. The assertion
      // below expects every candidate to be rejected.
      PointEvaluator empty = PointEvaluator.of(
         Math::hypot, new DoubleThresholdCondition(new DoubleThreshold.Single(2.0, 3.0)), null, 0, SkipCellPointEvaluator.DEFAULT_MODE, CellJitter.of(1, 1, 1)
      );
      // When no point passes the condition, nearest is expected to report a distance of
      // POSITIVE_INFINITY instead of a finite value.
      assertEquals(Double.POSITIVE_INFINITY, new PointGenerator(0, GridCellDistanceFunction.DISTANCE_FUNCTION, empty).nearest(0, 1.0, 1.0).distance);
   }

   @Test
   void noiseIsDeterministicPerSeedAndWithinRange() {
      GeneralNoise noise = new GeneralNoise(GeneralNoise.InterpolationMode.QUINTIC);
      Random random = new Random(5);
      boolean differs = false;

      // There are 1000 samples; y feeds only the three-dimensional get, and x and z are drawn from
      // [-500, 500).
      for (int i = 0; i < 1000; i++) {
         double x = random.nextDouble() * 1000.0 - 500.0;
         double y = random.nextDouble() * 100.0;
         double z = random.nextDouble() * 1000.0 - 500.0;
         double value = noise.get(11, x, z);
         assertTrue(value >= 0.0 && value <= 1.0);
         // A fresh instance must give the identical value, so get keeps no state between calls
         // that could change its result.
         assertEquals(value, new GeneralNoise(GeneralNoise.InterpolationMode.QUINTIC).get(11, x, z));
         double value3 = noise.get(11, x, y, z);
         assertTrue(value3 >= 0.0 && value3 <= 1.0);
         // differs becomes true once any sample changes between seeds 11 and 12. The test requires
         // this for at least one of the 1000 samples.
         differs |= value != noise.get(12, x, z);
      }

      assertTrue(differs);
      // Lattice corners hold their own values, and the field is continuous across cell borders.
      assertEquals(GeneralNoise.random(11, 3, 4), noise.get(11, 3.0, 4.0), 1e-12);
      // Stepping 1e-9 across the x = 3 cell border must change the value by less than 1e-6.
      assertEquals(noise.get(11, 3.0, 4.5), noise.get(11, 3.0 - 1e-9, 4.5), 1e-6);
   }
}
