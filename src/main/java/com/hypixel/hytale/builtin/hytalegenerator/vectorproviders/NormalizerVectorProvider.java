/*
 * Rescales a child provider's vector to the length given by a density at the same position.
 * Example: the vector (3,4,0) with density 10 becomes (6,8,0). A density of 0 gives the zero
 * vector, and a negative density reverses the direction.
 */
package com.hypixel.hytale.builtin.hytalegenerator.vectorproviders;

import com.hypixel.hytale.builtin.hytalegenerator.density.Density;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

public class NormalizerVectorProvider extends VectorProvider {
   @Nonnull
   private final Density density;
   @Nonnull
   private final VectorProvider vectorProvider;
   @Nonnull
   private final Density.Context rChildContext;
   @Nonnull
   private final Vector3d rPosition;
   @Nonnull
   private final Vector3d rVector;

   public NormalizerVectorProvider(@Nonnull Density density, @Nonnull VectorProvider vectorProvider) {
      this.density = density;
      this.vectorProvider = vectorProvider;
      this.rChildContext = new Density.Context();
      this.rPosition = new Vector3d();
      this.rVector = new Vector3d();
   }

   @Override
   public void evaluate(@Nonnull VectorProvider.Context context, @Nonnull Vector3d dest) {
      // The density context is copied from the caller's context but given its own copy of the
      // position, so the density never holds the caller's position vector.
      this.rPosition.set(context.position);
      this.rChildContext.assign(context);
      this.rChildContext.position = this.rPosition;
      // The vector provider gets the original context and is evaluated before the density.
      this.vectorProvider.evaluate(context, this.rVector);
      double densityValue = this.density.evaluate(this.rChildContext);
      // clearReferences runs once the density has finished with the shared child context, before
      // the next call reassigns it.
      this.rChildContext.clearReferences();
      this.rVector.normalize(densityValue);
      dest.set(this.rVector);
   }
}
