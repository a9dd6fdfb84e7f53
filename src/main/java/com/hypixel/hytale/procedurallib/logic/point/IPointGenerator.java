package com.hypixel.hytale.procedurallib.logic.point;

import com.hypixel.hytale.procedurallib.logic.cell.CellPoint;

import javax.annotation.Nonnull;

/**
 * A field of scattered points on the plane, one per cell at most.
 */
public interface IPointGenerator {
   /**
    * The point nearest to (x, z); its distance is infinite when no cell nearby has a point.
    */
   @Nonnull
   CellPoint nearest(int seed, double x, double z);

   /**
    * The spacing of the points: the width of a cell in blocks.
    */
   double getInterval();
}
