/*
 * Base for density fields. evaluate reads a Context, which holds a position and an optional graph
 * node by reference. assign copies those references from another density or vector context, so a
 * nested evaluation sees the caller's position without allocating, and clearReferences drops them
 * after use.
 */
package com.hypixel.hytale.builtin.hytalegenerator.density;

import com.hypixel.hytale.builtin.hytalegenerator.graph.GraphSpace;
import com.hypixel.hytale.builtin.hytalegenerator.vectorproviders.VectorProvider;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * A scalar field: a value for every position, read through a reusable context.
 */
public abstract class Density {
   public abstract double evaluate(@Nonnull Density.Context context);

   /**
    * The position being evaluated and the graph node it belongs to, if any. Fields are references,
    * so a context reused by a node is cleared after each use.
    */
   public static class Context {
      /**
       * Not final, because assign replaces this reference. Writing into position after an assign
       * therefore changes the other context's vector as well.
       */
      public Vector3d position;
      @Nullable
      public GraphSpace.Node graphNode;

      public Context() {
         this.position = new Vector3d();
      }

      public void assign(@Nonnull Density.Context other) {
         this.position = other.position;
         this.graphNode = other.graphNode;
      }

      public void assign(@Nonnull VectorProvider.Context other) {
         this.position = other.position;
         this.graphNode = other.graphNode;
      }

      public void clearReferences() {
         // Leaves position null, so the context has to be assigned again before the next evaluate.
         this.position = null;
         this.graphNode = null;
      }
   }
}
