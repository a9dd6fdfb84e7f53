/*
 * Implementations answer both column and block queries, but some refuse one of the two forms by
 * throwing.
 */
package com.hypixel.hytale.procedurallib.condition;

/**
 * A test on a column (x, z) or a block position, fixed by the seed.
 */
public interface ICoordinateCondition {
   boolean eval(int seed, int x, int z);

   boolean eval(int seed, int x, int y, int z);
}
