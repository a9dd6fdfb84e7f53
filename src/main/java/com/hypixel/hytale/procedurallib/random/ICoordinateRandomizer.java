/*
 * Because each axis is a separate call, moving a whole point takes one call per axis with the same
 * original inputs, as RotatedCoordinateRandomizer does.
 */
package com.hypixel.hytale.procedurallib.random;

/**
 * Moves coordinates, one axis per call: each method returns the moved value of its axis. The
 * two-argument forms work on the horizontal plane (x, z).
 */
public interface ICoordinateRandomizer {
   double randomX(int seed, double x, double z);

   double randomZ(int seed, double x, double z);

   double randomX(int seed, double x, double y, double z);

   double randomY(int seed, double x, double y, double z);

   double randomZ(int seed, double x, double y, double z);
}
