/*
 * Turns a vector provider into a density by evaluating the provider in the caller's context and
 * returning one chosen component of the result. The density context is first copied into a reused
 * provider context, and the provider writes into a single reused destination vector.
 */
package com.hypixel.hytale.builtin.hytalegenerator.density;

import com.hypixel.hytale.builtin.hytalegenerator.vectorproviders.VectorProvider;
import com.hypixel.hytale.math.Axis;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;
import org.joml.Vector3d;

public class VectorComponentDensity extends Density {
   @Nonnull
   private final VectorProvider vectorProvider;
   @Nonnull
   private final Axis component;
   @Nonnull
   private final VectorProvider.Context rContext;
   @Nonnull
   private final Vector3d rDest;

   public VectorComponentDensity(@Nonnull VectorProvider vectorProvider, @Nonnull Axis component) {
      this.vectorProvider = vectorProvider;
      this.component = component;
      this.rContext = new VectorProvider.Context();
      this.rDest = new Vector3d();
   }

   @Override
   public double evaluate(@NonNullDecl Density.Context context) {
      this.rContext.assign(context);
      this.vectorProvider.evaluate(this.rContext, this.rDest);
       // The value is read from rDest right after the provider fills it, so it reflects only this
       // call's output.
       return switch (this.component) {
           case X -> rDest.x;
           case Y -> rDest.y;
           case Z -> rDest.z;
       };
   }
}
