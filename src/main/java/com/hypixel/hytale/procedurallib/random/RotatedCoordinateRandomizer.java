/*
 * Chains a displacing randomizer with a rotator. Every method first computes all the displaced
 * axes from the original position, then passes them to the rotator to get the requested axis.
 */
package com.hypixel.hytale.procedurallib.random;

import javax.annotation.Nonnull;

/**
 * Displaces with the randomizer, then rotates the displaced coordinates.
 */
public record RotatedCoordinateRandomizer(@Nonnull ICoordinateRandomizer randomizer, @Nonnull CoordinateRotator rotator) implements ICoordinateRandomizer {
   @Override
   public double randomX(int seed, double x, double z) {
      // The randomizer runs once per displaced axis on every call, so producing a full 2D point
      // costs four randomizer calls.
      return this.rotator.randomX(seed, this.randomizer.randomX(seed, x, z), this.randomizer.randomZ(seed, x, z));
   }

   @Override
   public double randomZ(int seed, double x, double z) {
      return this.rotator.randomZ(seed, this.randomizer.randomX(seed, x, z), this.randomizer.randomZ(seed, x, z));
   }

   @Override
   public double randomX(int seed, double x, double y, double z) {
      // Displacement noise is sampled at the unrotated position, and all three components are
      // computed because the rotator's rows read x, y and z.
      return this.rotator.randomX(seed, this.randomizer.randomX(seed, x, y, z), this.randomizer.randomY(seed, x, y, z), this.randomizer.randomZ(seed, x, y, z));
   }

   @Override
   public double randomY(int seed, double x, double y, double z) {
      return this.rotator.randomY(seed, this.randomizer.randomX(seed, x, y, z), this.randomizer.randomY(seed, x, y, z), this.randomizer.randomZ(seed, x, y, z));
   }

   @Override
   public double randomZ(int seed, double x, double y, double z) {
      return this.rotator.randomZ(seed, this.randomizer.randomX(seed, x, y, z), this.randomizer.randomY(seed, x, y, z), this.randomizer.randomZ(seed, x, y, z));
   }
}
