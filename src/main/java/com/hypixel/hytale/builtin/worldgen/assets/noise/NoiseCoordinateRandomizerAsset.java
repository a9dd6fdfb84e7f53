/*
 * Decoded settings for a coordinate distortion: a list of noise generators, each with an
 * amplitude, and an optional rotation. build() makes one set of generators for each of X, Y and Z
 * from that same list. Each generator gets its own derived seed, so the three axes share their
 * setup but not their seeds. The combined randomizer is wrapped in a rotating one only when the
 * rotation actually rotates.
 */
package com.hypixel.hytale.builtin.worldgen.assets.noise;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.procedurallib.json.SeedResource;
import com.hypixel.hytale.procedurallib.json.SeedString;
import com.hypixel.hytale.procedurallib.random.CoordinateRandomizer;
import com.hypixel.hytale.procedurallib.random.CoordinateRotator;
import com.hypixel.hytale.procedurallib.random.ICoordinateRandomizer;
import com.hypixel.hytale.procedurallib.random.RotatedCoordinateRandomizer;
import com.hypixel.hytale.server.core.universe.world.worldgen.WorldGenCompositionException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class NoiseCoordinateRandomizerAsset {
   private static final Codec<NoiseAsset.NoiseGeneratorAsset[]> GENERATOR_ARRAY_CODEC = new ArrayCodec<>(
      NoiseAsset.NoiseGeneratorAsset.CODEC, NoiseAsset.NoiseGeneratorAsset[]::new
   );
   /**
    * The true flag on the Generators key sets an option of KeyedCodec for that key. The field
    * default still gives an empty list when no value is assigned.
    */
   public static final BuilderCodec<NoiseCoordinateRandomizerAsset> CODEC = BuilderCodec.builder(
         NoiseCoordinateRandomizerAsset.class, NoiseCoordinateRandomizerAsset::new
      )
      .append(
         new KeyedCodec<>("Generators", GENERATOR_ARRAY_CODEC, true),
         (config, value) -> config.generators = value,
         config -> config.generators
      )
      .documentation("The distortion generators applied independently to X, Y, and Z coordinates.")
      .add()
      .append(
         new KeyedCodec<>("Rotate", NoiseAsset.NoiseCoordinateRotatorAsset.CODEC),
         (config, value) -> config.rotate = value,
         config -> config.rotate
      )
      .documentation("The optional rotation applied after coordinate distortion.")
      .add()
      .build();
   /**
    * With an empty list, every axis gets an empty generator array.
    */
   private NoiseAsset.NoiseGeneratorAsset[] generators = new NoiseAsset.NoiseGeneratorAsset[0];
   @Nullable
   private NoiseAsset.NoiseCoordinateRotatorAsset rotate;

   @Nonnull
   ICoordinateRandomizer build(@Nonnull SeedString<? extends SeedResource> seed, @Nonnull NoiseAsset.BuildContext context)
      throws WorldGenCompositionException {
      // The axes are built in the order X, Y, Z. Any composition error thrown while building a
      // generator reference stops the build before a randomizer is returned.
      ICoordinateRandomizer randomizer = new CoordinateRandomizer(
         this.buildGenerators(seed, context, ".X-Noise#%s"),
         this.buildGenerators(seed, context, ".Y-Noise#%s"),
         this.buildGenerators(seed, context, ".Z-Noise#%s")
      );
      if (this.rotate != null) {
         CoordinateRotator rotator = this.rotate.build();
         // A rotator equal to NONE is dropped, so no wrapper is added when there is no rotation.
         if (rotator != CoordinateRotator.NONE) {
            randomizer = new RotatedCoordinateRandomizer(randomizer, rotator);
         }
      }

      return randomizer;
   }

   @Nonnull
   private CoordinateRandomizer.AmplitudeNoiseProperty[] buildGenerators(
      @Nonnull SeedString<? extends SeedResource> seed, @Nonnull NoiseAsset.BuildContext context, @Nonnull String seedFormat
   ) throws WorldGenCompositionException {
      CoordinateRandomizer.AmplitudeNoiseProperty[] result = new CoordinateRandomizer.AmplitudeNoiseProperty[this.generators.length];

      for (int i = 0; i < result.length; i++) {
         NoiseAsset.NoiseGeneratorAsset generator = this.generators[i];
         // The seed name includes the axis and the generator's index. For example, generator 1 on
         // the Y axis uses ".Y-Noise#1", which gives each axis and list position a distinct
         // alternate seed.
         SeedString<?> generatorSeed = seed.alternateOriginal(String.format(seedFormat, i));
         result[i] = new CoordinateRandomizer.AmplitudeNoiseProperty(
            NoiseAsset.buildReference(generator.noise, generatorSeed, context), generator.amplitude
         );
      }

      return result;
   }
}
