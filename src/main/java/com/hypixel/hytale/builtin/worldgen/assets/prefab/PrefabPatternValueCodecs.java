/*
 * Holds shared codec instances for prefab pattern values in a holder class that cannot be
 * instantiated, so each codec is built once and reused by same-package assets.
 */
package com.hypixel.hytale.builtin.worldgen.assets.prefab;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.lookup.CodecMapCodec;

final class PrefabPatternValueCodecs {
   static final Codec<Integer> TRUNCATING_INTEGER = new PrefabPatternAsset.TruncatingIntegerCodec();
   static final Codec<PrefabPatternAsset.RangeValue> RANGE = new PrefabPatternAsset.RangeValueCodec();
   static final Codec<PrefabPatternAsset.ThresholdValue> THRESHOLD = new PrefabPatternAsset.ThresholdValueCodec();
   static final Codec<PrefabPatternAsset.ConditionValue> CONDITION = new PrefabPatternAsset.ConditionValueCodec();
   /**
    * Picks a subtype from the value of each object's "Type" key; it knows no subtypes until
    * registerHeightThresholdCodecs runs, so that call must come before any decode through it.
    */
   static final CodecMapCodec<HeightThresholdValue> HEIGHT_THRESHOLD = new CodecMapCodec<>("Type");

   private PrefabPatternValueCodecs() {
   }

   static void registerHeightThresholdCodecs() {
      // Maps "Type": "Basic" and "Type": "Noise" to their classes and codecs.
      HEIGHT_THRESHOLD.register("Basic", BasicHeightThresholdValue.class, BasicHeightThresholdValue.CODEC);
      HEIGHT_THRESHOLD.register("Noise", NoiseHeightThresholdValue.class, NoiseHeightThresholdValue.CODEC);
   }
}
