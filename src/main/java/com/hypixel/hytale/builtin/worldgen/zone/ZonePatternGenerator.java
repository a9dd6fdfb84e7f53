/*
 * Resolves a column to a zone in a fixed order. Unique candidates come first, in array order, so
 * the first circle that holds the column wins even where circles overlap. Otherwise the mask color
 * at the column selects its claiming zones. A single claimant is returned at once; several
 * claimants are split by the cell of the point generator's nearest point. The seed goes unchanged
 * to both the mask provider and the point generator, and this class only reads the arrays and
 * mapping it is given.
 */
package com.hypixel.hytale.builtin.worldgen.zone;

import com.hypixel.hytale.builtin.worldgen.chunk.MaskProvider;
import com.hypixel.hytale.procedurallib.logic.cell.CellPoint;
import com.hypixel.hytale.procedurallib.logic.point.IPointGenerator;

import javax.annotation.Nonnull;

/**
 * Finds the zone of a column: a unique zone whose circle holds it, else a zone claiming the
 * mask color there. When several zones claim the color, the nearest point of the point generator
 * picks one by its cell.
 */
public final class ZonePatternGenerator {
   @Nonnull
   private final IPointGenerator pointGenerator;
   @Nonnull
   private final Zone[] zones;
   @Nonnull
   private final Zone.UniqueCandidate[] uniqueCandidates;
   @Nonnull
   private final MaskProvider maskProvider;
   @Nonnull
   private final ZoneColorMapping mapping;

   ZonePatternGenerator(
      @Nonnull IPointGenerator pointGenerator,
      @Nonnull Zone[] zones,
      @Nonnull Zone.UniqueCandidate[] uniqueCandidates,
      @Nonnull MaskProvider maskProvider,
      @Nonnull ZoneColorMapping mapping
   ) {
      this.pointGenerator = pointGenerator;
      this.zones = zones;
      this.uniqueCandidates = uniqueCandidates;
      this.maskProvider = maskProvider;
      this.mapping = mapping;
   }

   @Nonnull
   public ZoneGeneratorResult generate(int seed, int x, int z) {
      for (Zone.UniqueCandidate candidate : this.uniqueCandidates) {
         if (candidate.contains(x, z)) {
            return new ZoneGeneratorResult(candidate.zone());
         }
      }

      Zone[] claimed = this.mapping.get(this.maskProvider.get(seed, x, z));
      // Every color the mask emits is claimed (checked when the world is built); the first zone is
      // only a guard.
      if (claimed == null || claimed.length == 0) {
         return new ZoneGeneratorResult(this.zones[0]);
      } else if (claimed.length == 1) {
         return new ZoneGeneratorResult(claimed[0]);
      } else {
         CellPoint point = this.pointGenerator.nearest(seed, x, z);
         // Mixes the nearest point's cell coordinates and clears the sign bit, so the modulo below
         // is never negative. Every column whose nearest point lies in the same cell gets the same
         // zone, which gives the claimants patches of whole cells. Example: a hash of 10 with
         // three claimants picks claimed[10 % 3], that is claimed[1].
         int hash = (point.cellX * 73856093 ^ point.cellZ * 19349663) & Integer.MAX_VALUE;
         return new ZoneGeneratorResult(claimed[hash % claimed.length]);
      }
   }
}
