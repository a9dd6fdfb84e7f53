/*
 * Base of the density asset family. ABSTRACT_CODEC reads the Inputs and Skip keys that every
 * subtype shares, and Inputs are decoded through CODEC itself, so densities nest into trees of any
 * depth. Subtypes can build their inputs with the same Argument through buildFirstInput and
 * release them through cleanUpInputs.
 */
package com.hypixel.hytale.builtin.hytalegenerator.assets.density;

import com.hypixel.hytale.builtin.hytalegenerator.density.ConstantValueDensity;
import com.hypixel.hytale.builtin.hytalegenerator.density.Density;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.codec.lookup.BuilderCodecMapCodec;

import javax.annotation.Nonnull;

/**
 * A density as written in an asset: a "Type" picks the subtype, registered on CODEC. Every density
 * may take Inputs, other densities it combines, and may be marked Skip.
 */
public abstract class DensityAsset {
   @Nonnull
   public static final BuilderCodecMapCodec<DensityAsset> CODEC = new BuilderCodecMapCodec<>("Type");
   @Nonnull
   public static final BuilderCodec<DensityAsset> ABSTRACT_CODEC = BuilderCodec.abstractBuilder(DensityAsset.class)
      .append(new KeyedCodec<>("Inputs", new ArrayCodec<>(CODEC, DensityAsset[]::new), false), (asset, value) -> asset.inputs = value, asset -> asset.inputs)
      .add()
      .append(new KeyedCodec<>("Skip", Codec.BOOLEAN, false), (asset, value) -> asset.skip = value, asset -> asset.skip)
      .add()
      .build();
   /**
    * Starts as an empty array, so an asset that has no Inputs key still works with the helpers
    * below.
    */
   @Nonnull
   private DensityAsset[] inputs = new DensityAsset[0];
   private boolean skip;

   @Nonnull
   public abstract Density build(@Nonnull DensityAsset.Argument argument);

   /**
    * Releases what build kept.
    */
   public abstract void cleanUp();

   /**
    * Only reports the flag. What skipping means is left to whoever reads it.
    */
   public boolean isSkipped() {
      return this.skip;
   }

   /**
    * The first input built with the same argument, or a constant 0 when there is none.
    */
   @Nonnull
   protected Density buildFirstInput(@Nonnull DensityAsset.Argument argument) {
      // Only inputs[0] is used. Example: with Inputs of two densities this returns the first one
      // built with argument, and with none it returns a density that is 0 everywhere.
      return this.inputs.length == 0 ? new ConstantValueDensity(0.0) : this.inputs[0].build(argument);
   }

   /**
    * Walks every input, including those past the first that buildFirstInput never builds.
    */
   protected void cleanUpInputs() {
      for (DensityAsset input : this.inputs) {
         input.cleanUp();
      }
   }

   /**
    * What a build passes down to the builds of its inputs.
    */
   public static class Argument {
   }
}
