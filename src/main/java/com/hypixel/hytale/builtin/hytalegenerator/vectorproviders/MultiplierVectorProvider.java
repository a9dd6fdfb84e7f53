/*
 * Multiplies the vectors of a list of providers component by component, in list order, all with
 * the same context. Example: (1,2,0) times (3,0,5) gives (3,0,0). An empty list yields the zero
 * vector. Once VectorUtil.isZero reports the running product, the remaining providers are not
 * evaluated.
 */
package com.hypixel.hytale.builtin.hytalegenerator.vectorproviders;

import com.hypixel.hytale.builtin.hytalegenerator.VectorUtil;

import java.util.List;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

public class MultiplierVectorProvider extends VectorProvider {
   @Nonnull
   private final List<VectorProvider> vectorProviders;
   @Nonnull
   private final Vector3d rVector;

   public MultiplierVectorProvider(@Nonnull List<VectorProvider> vectorProviders) {
      this.vectorProviders = vectorProviders;
      this.rVector = new Vector3d();
   }

   @Override
   public void evaluate(@Nonnull VectorProvider.Context context, @Nonnull Vector3d dest) {
      if (this.vectorProviders.isEmpty()) {
         dest.set(0.0, 0.0, 0.0);
      } else {
         // The first provider writes straight into dest, which then holds the running product.
         // rVector receives each later factor.
         this.vectorProviders.getFirst().evaluate(context, dest);
         if (!VectorUtil.isZero(dest)) {
            for (int i = 1; i < this.vectorProviders.size(); i++) {
               this.vectorProviders.get(i).evaluate(context, this.rVector);
               dest.mul(this.rVector);
               if (VectorUtil.isZero(dest)) {
                  break;
               }
            }
         }
      }
   }
}
