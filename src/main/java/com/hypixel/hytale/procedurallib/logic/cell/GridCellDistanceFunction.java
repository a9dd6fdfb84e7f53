/*
 * A stateless shared instance: the cell is the floored coordinate and the centre sits half a unit
 * in. For example, (2.7, -0.2) lies in cell (2, -1), centred at (2.5, -0.5).
 */
package com.hypixel.hytale.procedurallib.logic.cell;

/**
 * Unit square cells: cell (i, j) covers [i, i + 1) x [j, j + 1).
 */
public final class GridCellDistanceFunction implements CellDistanceFunction {
   public static final GridCellDistanceFunction DISTANCE_FUNCTION = new GridCellDistanceFunction();

   private GridCellDistanceFunction() {
   }

   @Override
   public int getCellX(double x, double z) {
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
}
