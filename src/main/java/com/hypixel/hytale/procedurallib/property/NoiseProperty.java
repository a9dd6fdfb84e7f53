/*
 * Contract for seeded noise sources, sampled on the plane or in a volume by callers such as the
 * coordinate randomizers and the range suppliers.
 */
package com.hypixel.hytale.procedurallib.property;

/**
 * A seeded noise field with values in 0..1. Two-dimensional lookups are on the horizontal plane
 * (world x and z).
 */
public interface NoiseProperty {
   double get(int seed, double x, double z);

   double get(int seed, double x, double y, double z);
}
