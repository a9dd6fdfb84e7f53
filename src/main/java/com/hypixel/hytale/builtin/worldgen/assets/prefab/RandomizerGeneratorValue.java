/*
 * Decodes one coordinate distortion generator: a seed index, a noise reference and a displacement
 * amplitude, all three required keys. The fields are package-private, so code in this package
 * reads them directly with no getters.
 */
package com.hypixel.hytale.builtin.worldgen.assets.prefab;

import com.hypixel.hytale.builtin.worldgen.assets.noise.NoiseAsset;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public final class RandomizerGeneratorValue {
   /**
    * SeedIndex decodes through the shared TRUNCATING_INTEGER codec rather than Codec.INTEGER, and
    * Noise is read as a NoiseAsset child asset reference.
    */
   public static final BuilderCodec<RandomizerGeneratorValue> CODEC = BuilderCodec.builder(RandomizerGeneratorValue.class, RandomizerGeneratorValue::new)
      .append(
         new KeyedCodec<>("SeedIndex", PrefabPatternValueCodecs.TRUNCATING_INTEGER, true), (value, index) -> value.seedIndex = index, value -> value.seedIndex
      )
      .documentation("The preserved index used to replay the legacy distortion seed. Keep converted values unique and nonnegative.")
      .add()
      .append(
         new KeyedCodec<>("Noise", NoiseAsset.CHILD_ASSET_CODEC, true),
         (value, noise) -> value.noise = noise,
         value -> value.noise
      )
      .documentation("The noise sampled for coordinate displacement.")
      .add()
      .append(
         new KeyedCodec<>("Amplitude", Codec.DOUBLE, true), (value, amplitude) -> value.amplitude = amplitude, value -> value.amplitude
      )
      .documentation("The maximum coordinate displacement produced by this generator, in blocks.")
      .add()
      .build();
   /**
    * Holds -1 only until decoding sets it; the documented converted values are nonnegative.
    */
   int seedIndex = -1;
   String noise = "";
   /**
    * Defaults to 0.0 before decoding.
    */
   double amplitude;
}
