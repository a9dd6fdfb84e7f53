/*
 * Base of the curve asset family. CODEC dispatches on the Type key to subtype codecs, and
 * ABSTRACT_CODEC is the parent each subtype codec is built on, as ConstantCurveAsset does. Callers
 * build a function, use it, then call cleanUp.
 */
package com.hypixel.hytale.builtin.hytalegenerator.assets.curves;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.lookup.BuilderCodecMapCodec;

import it.unimi.dsi.fastutil.doubles.Double2DoubleFunction;

import javax.annotation.Nonnull;

/**
 * A curve as written in an asset: a "Type" picks the subtype, registered on CODEC, and build makes
 * the function it describes.
 */
public abstract class CurveAsset {
   @Nonnull
   public static final BuilderCodecMapCodec<CurveAsset> CODEC = new BuilderCodecMapCodec<>("Type");
   /**
    * Declares no keys of its own; it only lets subtype codecs share one parent through
    * BuilderCodec.builder.
    */
   @Nonnull
   public static final BuilderCodec<CurveAsset> ABSTRACT_CODEC = BuilderCodec.abstractBuilder(CurveAsset.class).build();

   @Nonnull
   public abstract Double2DoubleFunction build();

   /**
    * Releases what build kept.
    */
   public abstract void cleanUp();
}
