/*
 * Adds no behaviour of its own: all point generation is PointGenerator's, built from the seed,
 * cell geometry and evaluator passed through.
 */
package com.hypixel.hytale.procedurallib.json;

import com.hypixel.hytale.procedurallib.logic.cell.CellDistanceFunction;
import com.hypixel.hytale.procedurallib.logic.cell.evaluator.PointEvaluator;
import com.hypixel.hytale.procedurallib.logic.point.PointGenerator;

import javax.annotation.Nonnull;

/**
 * A point generator made during a generator build, seeded from the build's seed chain. The
 * build's resource is taken with the seed; the points do not depend on it.
 */
public final class SeedResourcePointGenerator extends PointGenerator {
   public SeedResourcePointGenerator(int seed, @Nonnull CellDistanceFunction cells, @Nonnull PointEvaluator evaluator, @Nonnull SeedResource resource) {
      // The resource is neither stored nor passed on, so builds with different resources and the
      // same seed give identical points.
      super(seed, cells, evaluator);
   }
}
