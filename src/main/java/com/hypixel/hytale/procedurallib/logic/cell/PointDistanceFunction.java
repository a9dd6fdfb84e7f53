/*
 * Takes only the offset, so implementations see dx and dz and never the two points.
 */
package com.hypixel.hytale.procedurallib.logic.cell;

/**
 * The distance for an offset on the plane.
 */
@FunctionalInterface
public interface PointDistanceFunction {
   double distance(double dx, double dz);
}
