/*
 * Mutable and reused by searches. offer replaces every field together, and only for a strictly
 * smaller distance, so on a tie the first point offered stays.
 */
package com.hypixel.hytale.procedurallib.logic.cell;

/**
 * The result of a point search: the nearest point offered so far, its cell and its distance
 * (infinite while no point was offered).
 */
public final class CellPoint {
   public int cellX;
   public int cellZ;
   public double x;
   public double z;
   public double distance = Double.POSITIVE_INFINITY;

   public void offer(int cellX, int cellZ, double x, double z, double distance) {
      // A NaN distance fails this test and is never taken.
      if (distance < this.distance) {
         this.cellX = cellX;
         this.cellZ = cellZ;
         this.x = x;
         this.z = z;
         this.distance = distance;
      }
   }
}
