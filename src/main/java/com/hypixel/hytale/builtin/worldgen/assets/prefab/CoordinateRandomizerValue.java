/*
 * Builds a coordinate randomizer from a list of noise generators and an optional rotation. build
 * first checks the generators' seed indices. It then builds three displacement arrays, one per
 * axis, from the same generator list, each with its own seed suffix. Finally it wraps the result
 * in a rotated randomizer only when the configured rotation is not the identity.
 */
package com.hypixel.hytale.builtin.worldgen.assets.prefab;

import com.hypixel.hytale.builtin.worldgen.assets.SeedIndexValidator;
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

public final class CoordinateRandomizerValue {
   private static final Codec<RandomizerGeneratorValue[]> GENERATOR_ARRAY_CODEC = new ArrayCodec<>(
      RandomizerGeneratorValue.CODEC, RandomizerGeneratorValue[]::new
   );
   public static final BuilderCodec<CoordinateRandomizerValue> CODEC = BuilderCodec.builder(
         CoordinateRandomizerValue.class, CoordinateRandomizerValue::new
      )
      .append(
         new KeyedCodec<>("Generators", GENERATOR_ARRAY_CODEC, true),
         (value, generators) -> value.generators = generators,
         value -> value.generators
      )
      .documentation("The ordered noise generators that displace world coordinates.")
      .add()
      .append(
         new KeyedCodec<>("Rotate", CoordinateRotatorValue.CODEC),
         (value, rotation) -> value.rotate = rotation,
         value -> value.rotate
      )
      .documentation("The optional rotation applied after coordinate displacement.")
      .add()
      .build();
   /**
    * Defaults to empty, so a value with no generators builds a randomizer whose three axis arrays
    * are all empty.
    */
   private RandomizerGeneratorValue[] generators = new RandomizerGeneratorValue[0];
   @Nullable
   private CoordinateRotatorValue rotate;

   @Nonnull
   public ICoordinateRandomizer build(
      @Nonnull SeedString<? extends SeedResource> seed, @Nonnull PrefabPatternAsset.BuildContext context
   ) throws WorldGenCompositionException {
      // The validation runs before any noise is built, so a bad index fails without partial work.
      this.validateSeedIndices();
      ICoordinateRandomizer result = new CoordinateRandomizer(
         this.buildGenerators(seed, context, ".X-Noise#%s"),
         this.buildGenerators(seed, context, ".Y-Noise#%s"),
         this.buildGenerators(seed, context, ".Z-Noise#%s")
      );
      // The rotation is optional. CoordinateRotatorValue returns NONE when pitch and yaw are both
      // zero, and in that case no wrapper is added.
      if (this.rotate != null) {
         CoordinateRotator rotation = this.rotate.build();
         if (rotation != CoordinateRotator.NONE) {
            result = new RotatedCoordinateRandomizer(result, rotation);
         }
      }

      return result;
   }

   @Nonnull
   private CoordinateRandomizer.AmplitudeNoiseProperty[] buildGenerators(
      @Nonnull SeedString<? extends SeedResource> seed, @Nonnull PrefabPatternAsset.BuildContext context, @Nonnull String suffix
   ) throws WorldGenCompositionException {
      // Produces one entry per generator in list order. Each entry pairs the generator's noise
      // with its amplitude, which is the same on all three axes.
      CoordinateRandomizer.AmplitudeNoiseProperty[] built = new CoordinateRandomizer.AmplitudeNoiseProperty[this.generators.length];

      for(int i = 0; i < built.length; ++i) {
         RandomizerGeneratorValue generator = this.generators[i];
         // The suffix is formatted with the generator's seed index, so index 3 on the X pass gives
         // ".X-Noise#3". This gives each axis its own seed, and two generators with the same index
         // would get identical seeds.
         SeedString<?> noiseSeed = seed.alternateOriginal(String.format(suffix, generator.seedIndex));
         built[i] = new CoordinateRandomizer.AmplitudeNoiseProperty(PrefabPatternAsset.buildNoise(generator.noise, noiseSeed, context), generator.amplitude);
      }

      return built;
   }

   private void validateSeedIndices() {
      // The generators are checked by their seedIndex under the label "Randomizer".
      SeedIndexValidator.validate(this.generators, generator -> generator.seedIndex, "Randomizer");
   }
}
