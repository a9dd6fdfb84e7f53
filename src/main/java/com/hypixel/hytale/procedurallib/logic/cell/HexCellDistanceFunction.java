/*
 * Both cell getters run the same rounding and each takes one half of its packed result; the centre
 * methods invert that same axial mapping.
 */
package com.hypixel.hytale.procedurallib.logic.cell;

/**
 * Hexagonal cells with centres one unit apart, in axial coordinates: cell (q, r) is centred at
 * (q + r / 2, r * sqrt(3) / 2).
 */
public final class HexCellDistanceFunction implements CellDistanceFunction {
   public static final HexCellDistanceFunction DISTANCE_FUNCTION = new HexCellDistanceFunction();
   private static final double ROW_HEIGHT = Math.sqrt(3.0) / 2.0;

   private HexCellDistanceFunction() {
   }

   @Override
   public int getCellX(double x, double z) {
      return (int)(cell(x, z) >> 32);
   }

   @Override
   public int getCellZ(double x, double z) {
      return (int)cell(x, z);
   }

   @Override
   public double getCentreX(int cellX, int cellZ) {
      return cellX + cellZ * 0.5;
   }

   @Override
   public double getCentreZ(int cellX, int cellZ) {
      return cellZ * ROW_HEIGHT;
   }

   /**
    * The hexagon holding (x, z), as q in the high and r in the low half: the fractional axial
    * coordinates rounded as cube coordinates, fixing the one that rounded furthest.
    */
   private static long cell(double x, double z) {
      // Inverts the centre formulas: r comes from the row height, q by removing r's half-cell
      // shear, and s is set so that q + r + s = 0.
      double r = z / ROW_HEIGHT;
      double q = x - r * 0.5;
      double s = -q - r;
      long rq = Math.round(q);
      long rr = Math.round(r);
      long rs = Math.round(s);
      double dq = Math.abs(rq - q);
      double dr = Math.abs(rr - r);
      double ds = Math.abs(rs - s);
      // Rounding each coordinate on its own can break q + r + s = 0, so the one with the largest
      // rounding error is rebuilt from the other two. When s is the worst, nothing changes,
      // because only q and r are returned.
      if (dq > dr && dq > ds) {
         rq = -rr - rs;
      } else if (dr > ds) {
         rr = -rq - rs;
      }

      // r is masked to its low 32 bits so that a negative r cannot overwrite q; the int cast in
      // getCellZ restores its sign.
      return rq << 32 | rr & 0xFFFFFFFFL;
   }
}
