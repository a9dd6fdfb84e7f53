/*
 * Pairs a nested height threshold with an integer seed index, both decoded from the SeedIndex and
 * Threshold keys. NoiseHeightThresholdValue reads both fields directly when it builds, appending
 * the index to the seed of each nested threshold.
 */
package com.hypixel.hytale.builtin.worldgen.assets.prefab;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nullable;

public final class IndexedHeightThresholdValue {
   public static final BuilderCodec<IndexedHeightThresholdValue> CODEC = BuilderCodec.builder(
         IndexedHeightThresholdValue.class, IndexedHeightThresholdValue::new
      )
      .append(
         new KeyedCodec<>("SeedIndex", PrefabPatternValueCodecs.TRUNCATING_INTEGER, true),
         (value, index) -> value.seedIndex = index,
         value -> value.seedIndex
      )
      .documentation("The preserved index used to replay the legacy height-threshold seed. Keep converted values unique and nonnegative.")
      .add()
      .append(
         new KeyedCodec<>("Threshold", PrefabPatternValueCodecs.HEIGHT_THRESHOLD, true),
         (value, threshold) -> value.threshold = threshold,
         value -> value.threshold
      )
      .documentation("The height threshold selected at this noise key.")
      .add()
      .build();
   /**
    * Stays -1 until SeedIndex is decoded. The documented rule asks for unique, nonnegative values,
    * and NoiseHeightThresholdValue checks them through SeedIndexValidator before building.
    */
   int seedIndex = -1;
   @Nullable
   HeightThresholdValue threshold;
}
