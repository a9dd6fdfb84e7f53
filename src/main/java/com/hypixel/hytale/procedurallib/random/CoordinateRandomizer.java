/*
 * Shifts coordinates by noise, one axis at a time. Each axis has its own array of noises with
 * amplitudes, and each axis method adds that axis's summed offset to the input coordinate. Every
 * noise on every axis is sampled with the same seed at the same unshifted position, so the axes
 * differ only through their own noises.
 */
package com.hypixel.hytale.procedurallib.random;

import com.hypixel.hytale.procedurallib.property.NoiseProperty;

import javax.annotation.Nonnull;

/**
 * Displaces each axis by the sum of its noises, each noise mapped from 0..1 onto -amplitude..
 * amplitude.
 */
public final class CoordinateRandomizer implements ICoordinateRandomizer {
   /**
    * With no noises, every offset sum is 0.0, so this instance returns its inputs unchanged.
    */
   public static final CoordinateRandomizer EMPTY_RANDOMIZER = new CoordinateRandomizer(
      new CoordinateRandomizer.AmplitudeNoiseProperty[0], new CoordinateRandomizer.AmplitudeNoiseProperty[0], new CoordinateRandomizer.AmplitudeNoiseProperty[0]
   );
   @Nonnull
   private final CoordinateRandomizer.AmplitudeNoiseProperty[] xNoises;
   @Nonnull
   private final CoordinateRandomizer.AmplitudeNoiseProperty[] yNoises;
   @Nonnull
   private final CoordinateRandomizer.AmplitudeNoiseProperty[] zNoises;

   public CoordinateRandomizer(
      @Nonnull CoordinateRandomizer.AmplitudeNoiseProperty[] xNoises,
      @Nonnull CoordinateRandomizer.AmplitudeNoiseProperty[] yNoises,
      @Nonnull CoordinateRandomizer.AmplitudeNoiseProperty[] zNoises
   ) {
      // The arrays are stored as passed, not copied.
      this.xNoises = xNoises;
      this.yNoises = yNoises;
      this.zNoises = zNoises;
   }

   @Override
   public double randomX(int seed, double x, double z) {
      // The noises are sampled at the original (x, z), and the two-argument forms never read
      // yNoises.
      return x + offset(this.xNoises, seed, x, z);
   }

   @Override
   public double randomZ(int seed, double x, double z) {
      return z + offset(this.zNoises, seed, x, z);
   }

   @Override
   public double randomX(int seed, double x, double y, double z) {
      return x + offset(this.xNoises, seed, x, y, z);
   }

   @Override
   public double randomY(int seed, double x, double y, double z) {
      return y + offset(this.yNoises, seed, x, y, z);
   }

   @Override
   public double randomZ(int seed, double x, double y, double z) {
      return z + offset(this.zNoises, seed, x, y, z);
   }

   private static double offset(@Nonnull CoordinateRandomizer.AmplitudeNoiseProperty[] noises, int seed, double x, double z) {
      double offset = 0.0;

      for (CoordinateRandomizer.AmplitudeNoiseProperty noise : noises) {
         // A noise value of 0.75 with amplitude 4 adds (1.5 - 1) * 4 = 2, and a value of 0.0 adds
         // -4; an empty array sums to 0.
         offset += (noise.property.get(seed, x, z) * 2.0 - 1.0) * noise.amplitude;
      }

      return offset;
   }

   private static double offset(@Nonnull CoordinateRandomizer.AmplitudeNoiseProperty[] noises, int seed, double x, double y, double z) {
      double offset = 0.0;

      for (CoordinateRandomizer.AmplitudeNoiseProperty noise : noises) {
         offset += (noise.property.get(seed, x, y, z) * 2.0 - 1.0) * noise.amplitude;
      }

      return offset;
   }

   /**
    * One noise and the largest shift it can cause, as long as its value stays within 0..1.
    */
   public record AmplitudeNoiseProperty(@Nonnull NoiseProperty property, double amplitude) {
   }
}
