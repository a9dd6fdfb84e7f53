/*
 * Decodes a curve asset whose one optional field, Value, becomes a function that returns that
 * number for any input. build hands out a lambda, and cleanUp has nothing to undo.
 */
package com.hypixel.hytale.builtin.hytalegenerator.assets.curves;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import it.unimi.dsi.fastutil.doubles.Double2DoubleFunction;

import javax.annotation.Nonnull;

/**
 * A curve that gives Value (default 0) for every input.
 */
public class ConstantCurveAsset extends CurveAsset {
   @Nonnull
   public static final BuilderCodec<ConstantCurveAsset> CODEC = BuilderCodec.builder(ConstantCurveAsset.class, ConstantCurveAsset::new, ABSTRACT_CODEC)
      .append(new KeyedCodec<>("Value", Codec.DOUBLE, false), (asset, value) -> asset.value = value, asset -> asset.value)
      .add()
      .build();
   private double value;

   @Nonnull
   @Override
   public Double2DoubleFunction build() {
      // The lambda captures this local copy, not the asset, so a function already built keeps its
      // number if the asset's field is set again later.
      double value = this.value;
      return in -> value;
   }

   /**
    * Nothing to release, since build keeps no state on the asset.
    */
   @Override
   public void cleanUp() {
   }
}
