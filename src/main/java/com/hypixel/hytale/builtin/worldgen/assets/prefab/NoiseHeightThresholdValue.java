/*
 * Builds a height-threshold interpreter that samples a noise and chooses among nested height
 * thresholds keyed by noise values. Keys and Thresholds are parallel arrays decoded by the codec.
 * build checks that their lengths match and validates the per-entry seed indices. It then builds
 * each nested threshold under a seed suffixed with that entry's index, and finally builds the
 * selecting noise under the shared seed.
 */
package com.hypixel.hytale.builtin.worldgen.assets.prefab;

import com.hypixel.hytale.builtin.worldgen.assets.SeedIndexValidator;
import com.hypixel.hytale.builtin.worldgen.assets.WorldGenAssetDiagnostics;
import com.hypixel.hytale.builtin.worldgen.assets.noise.NoiseAsset;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.procedurallib.condition.IHeightThresholdInterpreter;
import com.hypixel.hytale.procedurallib.condition.NoiseHeightThresholdInterpreter;
import com.hypixel.hytale.procedurallib.json.SeedResource;
import com.hypixel.hytale.procedurallib.json.SeedString;
import com.hypixel.hytale.server.core.universe.world.worldgen.WorldGenCompositionException;

import javax.annotation.Nonnull;

public final class NoiseHeightThresholdValue implements HeightThresholdValue {
   private static final Codec<IndexedHeightThresholdValue[]> THRESHOLD_ARRAY_CODEC = new ArrayCodec<>(
      IndexedHeightThresholdValue.CODEC, IndexedHeightThresholdValue[]::new
   );
   public static final BuilderCodec<NoiseHeightThresholdValue> CODEC = BuilderCodec.builder(
         NoiseHeightThresholdValue.class, NoiseHeightThresholdValue::new
      )
      .append(new KeyedCodec<>("Noise", NoiseAsset.CHILD_ASSET_CODEC, true), (value, noise) -> value.noise = noise, value -> value.noise)
      .documentation("The noise that selects a nested height threshold.")
      .add()
      .append(
         new KeyedCodec<>("Keys", Codec.FLOAT_ARRAY, true),
         (value, keys) -> value.keys = keys,
         value -> value.keys
      )
      .documentation("The ordered noise values mapped to Thresholds entries. The array must match Thresholds in length.")
      .add()
      .append(
         new KeyedCodec<>("Thresholds", THRESHOLD_ARRAY_CODEC, true),
         (value, thresholds) -> value.thresholds = thresholds,
         value -> value.thresholds
      )
      .documentation("The height thresholds corresponding by index to Keys entries.")
      .add()
      .build();
   private String noise = "";
   /**
    * Parallel to thresholds, so keys[i] is the noise value for thresholds[i]. Both default to
    * empty, which passes the length check and yields an interpreter with no entries.
    */
   private float[] keys = new float[0];
   private IndexedHeightThresholdValue[] thresholds = new IndexedHeightThresholdValue[0];

   @Nonnull
   @Override
   public IHeightThresholdInterpreter build(@Nonnull SeedString<? extends SeedResource> parentSeed, @Nonnull PrefabPatternAsset.BuildContext context)
      throws WorldGenCompositionException {
      // Both suffixes are appended once, and this seed is shared by the selecting noise and, with
      // a per-entry suffix, by every nested threshold.
      SeedString<?> seed = parentSeed.append(".HeightThresholdInterpreter").append(".NoiseHeightThresholdInterpreter");
      // The length check comes before anything is built, so a mismatch fails with a diagnostic on
      // HeightThreshold.Thresholds and no nested interpreter or noise is created.
      if (this.keys.length != this.thresholds.length) {
         throw WorldGenAssetDiagnostics.invalid("HeightThreshold.Thresholds", "Height threshold Keys and Thresholds must have equal lengths");
      } else {
         this.validateSeedIndices();
         IHeightThresholdInterpreter[] built = new IHeightThresholdInterpreter[this.thresholds.length];

         for (int i = 0; i < built.length; i++) {
            IndexedHeightThresholdValue threshold = this.thresholds[i];
            // Each nested seed uses the entry's stored index, not its array position. For example,
            // seedIndex 3 at position 0 gives seed + "-3", so reordering entries keeps each one's
            // seed. Two equal indices would give two entries the same seed, which is what the
            // validation above guards.
            built[i] = threshold.threshold.build(seed.append("-" + threshold.seedIndex), context);
         }

         return new NoiseHeightThresholdInterpreter(PrefabPatternAsset.buildNoise(this.noise, seed, context), this.keys, built);
      }
   }

   private void validateSeedIndices() {
      // Delegates to SeedIndexValidator, using each entry's seedIndex and the label "Height
      // threshold" for its messages.
      SeedIndexValidator.validate(this.thresholds, threshold -> threshold.seedIndex, "Height threshold");
   }
}
