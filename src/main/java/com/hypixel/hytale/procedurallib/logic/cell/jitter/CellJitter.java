/*
 * The plane interface exposes only x and z; the factory also takes a y share and keeps it in the
 * record it builds.
 */
package com.hypixel.hytale.procedurallib.logic.cell.jitter;

import javax.annotation.Nonnull;

/**
 * How far a cell's point may stray from the centre on each axis, as a share of the cell: 1 lets
 * it reach half a cell either way, 0 keeps it at the centre.
 */
public interface CellJitter {
   double x();

   double z();

   @Nonnull
   static CellJitter of(double x, double y, double z) {
      return new ConstantCellJitter(x, y, z);
   }
}
