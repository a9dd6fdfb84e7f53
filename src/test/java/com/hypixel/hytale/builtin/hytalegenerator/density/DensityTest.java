/*
 * Checks LoopDensity's wrapping along one axis and its blend with a mirrored sample near the seam,
 * using a child whose output shows which coordinates it received.
 */
package com.hypixel.hytale.builtin.hytalegenerator.density;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.hypixel.hytale.math.Axis;

import javax.annotation.Nonnull;

import org.junit.jupiter.api.Test;

class DensityTest {
   /**
    * The x coordinate plus a hundredth of z, so tests see which coordinates reached the child.
    */
   private static final Density X_PLUS_Z = new Density() {
      @Override
      public double evaluate(@Nonnull Density.Context context) {
         return context.position.x + context.position.z / 100.0;
      }
   };

   /**
    * Builds a fresh context for each call, so no position carries over between samples.
    */
   private static double at(@Nonnull Density density, double x, double y, double z) {
      Density.Context context = new Density.Context();
      context.position.set(x, y, z);
      return density.evaluate(context);
   }

   @Test
   void loopWrapsOnlyItsAxisFromTheOffset() {
      LoopDensity loop = new LoopDensity(X_PLUS_Z, Axis.X, 10.0, 5.0, 0.0);
      // A period of 10 from offset 5 maps x into [5, 15): 18 becomes 8, -1 becomes 9 by floor
      // modulo, and 7 stays as it is, while z 50 passes through as 0.5.
      assertEquals(8.0, at(loop, 18.0, 0.0, 0.0), 1.0E-12);
      assertEquals(9.0, at(loop, -1.0, 0.0, 0.0), 1.0E-12);
      assertEquals(7.5, at(loop, 7.0, 0.0, 50.0), 1.0E-12);
   }

   @Test
   void loopBlendsWithTheMirroredSampleNearTheSeam() {
      // With offset 0 the seams fall on multiples of 10.
      LoopDensity loop = new LoopDensity(X_PLUS_Z, Axis.X, 10.0, 0.0, 2.0);
      // At the seam both samples weigh one half: (0 + 10) / 2.
      assertEquals(5.0, at(loop, 0.0, 0.0, 0.0), 1.0E-12);
      // 1 from the seam: weight 0.75 for 1 and 0.25 for the mirror 11.
      assertEquals(3.5, at(loop, 1.0, 0.0, 0.0), 1.0E-12);
      // Beyond blendDistance, no blending.
      assertEquals(3.0, at(loop, 3.0, 0.0, 0.0), 1.0E-12);
      // A blend above half the period is clamped to it, so the middle is never blended.
      assertEquals(5.0, at(new LoopDensity(X_PLUS_Z, Axis.X, 10.0, 0.0, 8.0), 5.0, 0.0, 0.0), 1.0E-12);
   }
}
