/*
 * Checks the vector providers that combine inputs, the position cache and VectorComponentDensity,
 * using Fixed, whose output is its vector plus the sample position.
 */
package com.hypixel.hytale.builtin.hytalegenerator.vectorproviders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.builtin.hytalegenerator.density.ConstantValueDensity;
import com.hypixel.hytale.builtin.hytalegenerator.density.Density;
import com.hypixel.hytale.builtin.hytalegenerator.density.VectorComponentDensity;
import com.hypixel.hytale.math.Axis;

import java.util.List;

import javax.annotation.Nonnull;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class VectorProvidersTest {
   /**
    * Returns a fixed vector and counts its evaluations.
    */
   private static class Fixed extends VectorProvider {
      final Vector3d value;
      int calls;

      Fixed(double x, double y, double z) {
         this.value = new Vector3d(x, y, z);
      }

      @Override
      public void evaluate(@Nonnull VectorProvider.Context context, @Nonnull Vector3d dest) {
         this.calls++;
         // Adding the position makes each result depend on where the provider was sampled, which
         // the cache test relies on; calls counts every evaluation.
         dest.set(this.value).add(context.position);
      }
   }

   private static Vector3d eval(@Nonnull VectorProvider provider, double x, double y, double z) {
      VectorProvider.Context context = new VectorProvider.Context();
      context.position.set(x, y, z);
      Vector3d dest = new Vector3d();
      provider.evaluate(context, dest);
      return dest;
   }

   private static void assertVector(double x, double y, double z, @Nonnull Vector3d actual) {
      // Compares with a tolerance of 1e-12 and builds the failure message only when it is needed.
      assertTrue(new Vector3d(x, y, z).equals(actual, 1.0E-12), actual::toString);
   }

   @Test
   void crossMultiplierAndNormalizerCombineTheirInputs() {
      // Order matters: x cross y is +z, and y cross x is -z.
      assertVector(0, 0, 1, eval(new CrossVectorProvider(new Fixed(1, 0, 0), new Fixed(0, 1, 0)), 0, 0, 0));
      assertVector(0, 0, -1, eval(new CrossVectorProvider(new Fixed(0, 1, 0), new Fixed(1, 0, 0)), 0, 0, 0));
      // A zero product skips the remaining providers.
      Fixed last = new Fixed(5, 5, 5);
      // The product is taken per component: (2, 0, 0) times (3, 1, 1) is (6, 0, 0).
      assertVector(6, 0, 0, eval(new MultiplierVectorProvider(List.of(new Fixed(2, 0, 0), new Fixed(3, 1, 1))), 0, 0, 0));
      assertVector(0, 0, 0, eval(new MultiplierVectorProvider(List.of(new Fixed(0, 0, 0), last)), 0, 0, 0));
      assertEquals(0, last.calls);
      // A negative density sets the length and reverses the direction.
      assertVector(0, -2, 0, eval(new NormalizerVectorProvider(new ConstantValueDensity(-2.0), new Fixed(0, 7, 0)), 0, 0, 0));
   }

   @Test
   void cacheReusesTheResultOnlyForTheSamePosition() {
      Fixed inner = new Fixed(1, 0, 0);
      CacheVectorProvider cache = new CacheVectorProvider(inner);
      // Fixed (1, 0, 0) at position (1, 0, 0) gives (2, 0, 0). The repeat at the same position is
      // served from the cache, so inner ran only once.
      assertVector(2, 0, 0, eval(cache, 1, 0, 0));
      assertVector(2, 0, 0, eval(cache, 1, 0, 0));
      assertEquals(1, inner.calls);
      // A new position misses the cache and calls inner again.
      assertVector(3, 0, 0, eval(cache, 2, 0, 0));
      assertEquals(2, inner.calls);
   }

   @Test
   void vectorComponentDensityReadsTheChosenAxisAtThePosition() {
      Density.Context context = new Density.Context();
      context.position.set(0, 0, 4);
      // Fixed (1, 2, 5) plus position (0, 0, 4) is (1, 2, 9), whose z is 9.
      assertEquals(9.0, new VectorComponentDensity(new Fixed(1, 2, 5), Axis.Z).evaluate(context));
   }
}
