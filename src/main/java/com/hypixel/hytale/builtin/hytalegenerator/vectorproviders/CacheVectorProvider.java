/*
 * Wraps another provider and keeps its most recent result, so repeated evaluations at the same
 * position return the stored vector without evaluating again. Only one position is stored, and any
 * other position replaces it. Position is the only part of the context compared.
 */
package com.hypixel.hytale.builtin.hytalegenerator.vectorproviders;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

public class CacheVectorProvider extends VectorProvider {
   @Nonnull
   private final VectorProvider vectorProvider;
   @Nonnull
   private final CacheVectorProvider.Cache cache;

   public CacheVectorProvider(@Nonnull VectorProvider vectorProvider) {
      this.vectorProvider = vectorProvider;
      this.cache = new CacheVectorProvider.Cache();
   }

   @Override
   public void evaluate(@Nonnull VectorProvider.Context context, @Nonnull Vector3d dest) {
      // Before the first call the stored position is null, and JOML equals returns false for null,
      // so the first call always evaluates the wrapped provider.
      if (context.position.equals(this.cache.position)) {
         dest.set(this.cache.value);
      } else {
         // The cache vectors are created lazily on the first miss and then reused.
         if (this.cache.position == null) {
            this.cache.position = new Vector3d();
            this.cache.value = new Vector3d();
         }

         this.cache.position.set(context.position);
         this.vectorProvider.evaluate(context, this.cache.value);
         dest.set(this.cache.value);
      }
   }

   public static class Cache {
      Vector3d position;
      Vector3d value;
   }
}
