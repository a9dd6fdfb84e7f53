/*
 * get reads the hashed values at the four (2D) or eight (3D) lattice corners around a point and
 * blends them one axis at a time, starting with x. The static random methods expose the same hash
 * for per-cell and per-block draws elsewhere. An instance holds only its easing function and keeps
 * no state between calls.
 */
package com.hypixel.hytale.procedurallib.logic;

import com.hypixel.hytale.procedurallib.property.NoiseProperty;

import java.util.function.DoubleUnaryOperator;

import javax.annotation.Nonnull;

/**
 * Value noise on the unit lattice: each lattice corner gets a hashed value in 0..1 and points
 * between corners blend them, eased by the interpolation mode. Also holds the library's
 * coordinate hash.
 */
public final class GeneralNoise implements NoiseProperty {
   @Nonnull
   private final DoubleUnaryOperator interpolation;

   public GeneralNoise(@Nonnull GeneralNoise.InterpolationMode mode) {
      this.interpolation = mode.function;
   }

   @Override
   public double get(int seed, double x, double z) {
      // floor rather than a cast, so negative coordinates fall into the cell below: x = -0.25
      // gives x0 = -1 and a fraction of 0.75.
      int x0 = (int)Math.floor(x);
      int z0 = (int)Math.floor(z);
      // The easing is applied once to each fraction before blending. At integer points the
      // fraction is 0, so the result is exactly that corner's value.
      double tx = this.interpolation.applyAsDouble(x - x0);
      double tz = this.interpolation.applyAsDouble(z - z0);
      double a = lerp(random(seed, x0, z0), random(seed, x0 + 1, z0), tx);
      double b = lerp(random(seed, x0, z0 + 1), random(seed, x0 + 1, z0 + 1), tx);
      return lerp(a, b, tz);
   }

   @Override
   public double get(int seed, double x, double y, double z) {
      int x0 = (int)Math.floor(x);
      int y0 = (int)Math.floor(y);
      int z0 = (int)Math.floor(z);
      double tx = this.interpolation.applyAsDouble(x - x0);
      double ty = this.interpolation.applyAsDouble(y - y0);
      double tz = this.interpolation.applyAsDouble(z - z0);
      // Builds one xy plane at z0 and one at z0 + 1 with the plane helper, then blends the two
      // along z.
      return lerp(plane(seed, x0, y0, z0, tx, ty), plane(seed, x0, y0, z0 + 1, tx, ty), tz);
   }

   private static double plane(int seed, int x0, int y0, int z, double tx, double ty) {
      double a = lerp(random(seed, x0, y0, z), random(seed, x0 + 1, y0, z), tx);
      double b = lerp(random(seed, x0, y0 + 1, z), random(seed, x0 + 1, y0 + 1, z), tx);
      return lerp(a, b, ty);
   }

   private static double lerp(double a, double b, double t) {
      return a + (b - a) * t;
   }

   /**
    * A well-mixed 64-bit hash of a seed and two coordinates.
    */
   private static long hash(long seed, long x, long z) {
      // Each input is weighted by its own multiplier before mixing, so x and z play different
      // roles; long arithmetic wraps on overflow rather than failing.
      return mix(seed * -7046029254386353131L + x * -4417276706812531889L + z * 1609587929392839161L);
   }

   private static long hash(long seed, long x, long y, long z) {
      // The 3D hash takes the 2D hash of (seed, x, y), adds a weighted z and mixes again.
      return mix(hash(seed, x, y) + z * -7046029254386353131L);
   }

   /**
    * A value in 0..1 (1 excluded) fixed by the seed and the coordinates.
    */
   public static double random(int seed, int x, int z) {
      return toUnit(hash(seed, x, z));
   }

   public static double random(int seed, int x, int y, int z) {
      return toUnit(hash(seed, x, y, z));
   }

   private static double toUnit(long hash) {
      // Keeps the top 53 bits and scales them by 2^-53, giving multiples of 2^-53 from 0 up to
      // just below 1.
      return (hash >>> 11) * 0x1.0p-53;
   }

   private static long mix(long h) {
      // Each round xors the high bits into the low bits and multiplies, so every input bit reaches
      // the result.
      h = (h ^ h >>> 33) * -49064778989728563L;
      h = (h ^ h >>> 33) * -4265267296055464877L;
      return h ^ h >>> 33;
   }

   /**
    * Easing curves over 0..1, each mapping 0 to 0 and 1 to 1.
    */
   public enum InterpolationMode {
      /**
       * HERMITE and QUINTIC have zero slope at 0 and 1, so blended noise shows no creases along
       * lattice lines, while LINEAR does. For example, HERMITE maps 0.25 to 0.15625 and 0.5 to
       * 0.5.
       */
      LINEAR(t -> t),
      HERMITE(t -> t * t * (3.0 - 2.0 * t)),
      QUINTIC(t -> t * t * t * (t * (t * 6.0 - 15.0) + 10.0));

      @Nonnull
      public final DoubleUnaryOperator function;

      InterpolationMode(@Nonnull DoubleUnaryOperator function) {
         this.function = function;
      }
   }
}
