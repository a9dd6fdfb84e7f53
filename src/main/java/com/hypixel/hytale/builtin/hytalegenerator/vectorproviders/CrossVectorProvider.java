/*
 * Returns the cross product A × B of the vectors from two child providers, both evaluated with the
 * same context. Swapping A and B negates the result. Example: A = (1,0,0) and B = (0,1,0) give
 * (0,0,1). Both child results go into scratch vectors owned by this instance.
 */
package com.hypixel.hytale.builtin.hytalegenerator.vectorproviders;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

public class CrossVectorProvider extends VectorProvider {
   @Nonnull
   private final VectorProvider vectorProviderA;
   @Nonnull
   private final VectorProvider vectorProviderB;
   @Nonnull
   private final Vector3d rVectorA;
   @Nonnull
   private final Vector3d rVectorB;

   public CrossVectorProvider(@Nonnull VectorProvider vectorProviderA, @Nonnull VectorProvider vectorProviderB) {
      this.vectorProviderA = vectorProviderA;
      this.vectorProviderB = vectorProviderB;
      this.rVectorA = new Vector3d();
      this.rVectorB = new Vector3d();
   }

   @Override
   public void evaluate(@Nonnull VectorProvider.Context context, @Nonnull Vector3d dest) {
      this.vectorProviderA.evaluate(context, this.rVectorA);
      this.vectorProviderB.evaluate(context, this.rVectorB);
      // JOML writes A × B into dest and leaves both scratch vectors unchanged.
      this.rVectorA.cross(this.rVectorB, dest);
   }
}
