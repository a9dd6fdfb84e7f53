/*
 * Static vector helpers that write into a caller-supplied dest instead of allocating. They include
 * shifts that scale integer vectors by powers of two, zero tests, and a rejection sampler for
 * random points in the unit ball.
 */
package com.hypixel.hytale.builtin.hytalegenerator;

import com.hypixel.hytale.math.util.FastRandom;

import javax.annotation.Nonnull;

import org.joml.Vector2i;
import org.joml.Vector2ic;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.joml.Vector3i;
import org.joml.Vector3ic;

/**
 * Vector helpers for the generator's grids. Source and dest may be the same vector.
 */
public class VectorUtil {
   /**
    * Multiplies each component by 2^bits, so (3, -1, 2) shifted by 2 gives (12, -4, 8). Java uses
    * only the low five bits of the shift count, and results past int range wrap.
    */
   public static void bitShiftLeft(int bits, @Nonnull Vector3ic source, @Nonnull Vector3i dest) {
      dest.set(source.x() << bits, source.y() << bits, source.z() << bits);
   }

   public static void bitShiftLeft(int bits, @Nonnull Vector2ic source, @Nonnull Vector2i dest) {
      dest.set(source.x() << bits, source.y() << bits);
   }

   /**
    * Arithmetic shift, so negative components floor: -1 >> 3 is -1.
    */
   public static void bitShiftRight(int bits, @Nonnull Vector3ic source, @Nonnull Vector3i dest) {
      dest.set(source.x() >> bits, source.y() >> bits, source.z() >> bits);
   }

   public static void bitShiftRight(int bits, @Nonnull Vector2ic source, @Nonnull Vector2i dest) {
      dest.set(source.x() >> bits, source.y() >> bits);
   }

   /**
    * Exact comparison; -0.0 counts as zero.
    */
   public static boolean isZero(@Nonnull Vector3dc vector) {
      return vector.x() == 0.0 && vector.y() == 0.0 && vector.z() == 0.0;
   }

   /**
    * Compares squared length, so the tolerance must be squared: for a distance of 1e-6, pass
    * 1e-12.
    */
   public static boolean isNearlyZero(@Nonnull Vector3dc vector, double epsilonSquared) {
      return vector.lengthSquared() <= epsilonSquared;
   }

   /**
    * Sets dest to a random non-zero point inside the unit ball, drawn uniformly by rejection, so its
    * direction is uniform over the sphere.
    */
   public static void randomize(@Nonnull FastRandom random, @Nonnull Vector3d dest) {
      // Each draw lands in the ball with probability π/6, about 0.52, so it takes about two tries
      // on average. The second condition rejects points within 1e-6 of the origin.
      do {
         dest.set(random.nextDouble() * 2.0 - 1.0, random.nextDouble() * 2.0 - 1.0, random.nextDouble() * 2.0 - 1.0);
      } while (dest.lengthSquared() > 1.0 || isNearlyZero(dest, 1.0E-12));
   }
}
