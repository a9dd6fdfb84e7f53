/*
 * Base for vector fields. evaluate reads a Context and writes into a vector the caller supplies,
 * so no result is allocated. Context.assign takes over a density context's references, the
 * counterpart of Density.Context.assign.
 */
package com.hypixel.hytale.builtin.hytalegenerator.vectorproviders;

import com.hypixel.hytale.builtin.hytalegenerator.density.Density;
import com.hypixel.hytale.builtin.hytalegenerator.graph.GraphSpace;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * A vector field: writes the vector at the context's position into dest.
 */
public abstract class VectorProvider {
   public abstract void evaluate(@Nonnull VectorProvider.Context context, @Nonnull Vector3d dest);

   /**
    * The position being evaluated and the graph node it belongs to, if any, held by reference.
    */
   public static class Context {
      public Vector3d position;
      @Nullable
      public GraphSpace.Node graphNode;

      public Context() {
         this.position = new Vector3d();
      }

      public void assign(@Nonnull Density.Context other) {
         // Shares the position vector rather than copying it, so writes through either context
         // reach the same vector.
         this.position = other.position;
         this.graphNode = other.graphNode;
      }
   }
}
