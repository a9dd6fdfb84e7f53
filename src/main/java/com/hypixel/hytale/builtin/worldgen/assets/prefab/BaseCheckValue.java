/*
 * Holds one prefab base check (sampled base fraction, minimum prefab size and height tolerance),
 * with defaults of 1, 20 and 2 when keys are absent. build checks BaseScale and PrefabSize, then
 * constructs the base check that PrefabPatternAsset uses.
 */
package com.hypixel.hytale.builtin.worldgen.assets.prefab;

import com.hypixel.hytale.builtin.worldgen.assets.WorldGenAssetDiagnostics;
import com.hypixel.hytale.builtin.worldgen.prefab.PrefabBaseCheck;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nonnull;

public final class BaseCheckValue {
   public static final BuilderCodec<BaseCheckValue> CODEC = BuilderCodec.builder(BaseCheckValue.class, BaseCheckValue::new)
      .append(
         new KeyedCodec<>("BaseScale", Codec.FLOAT),
         (base, value) -> base.baseScale = value.floatValue(),
         base -> base.baseScale
      )
      .documentation("The fraction of the prefab base sampled by this check, from zero through one. The default is 1.")
      .add()
      .append(
         new KeyedCodec<>("PrefabSize", PrefabPatternValueCodecs.TRUNCATING_INTEGER),
         (base, value) -> base.prefabSize = value,
         base -> base.prefabSize
      )
      .documentation("The minimum prefab size that uses this check, in blocks. The default is 20.")
      .add()
      .append(
         new KeyedCodec<>("HeightTolerance", PrefabPatternValueCodecs.TRUNCATING_INTEGER),
         (base, value) -> base.heightTolerance = value,
         base -> base.heightTolerance
      )
      .documentation("The allowed terrain-height difference across the sampled base, in blocks. The default is 2.")
      .add()
      .build();
   private float baseScale = 1.0F;
   private int prefabSize = 20;
   private int heightTolerance = 2;

   @Nonnull
   PrefabBaseCheck build() {
      // BaseScale must lie in the closed range 0 to 1, so both 0 and 1 pass. PrefabSize must be
      // positive. HeightTolerance is passed through unchecked.
      if (this.baseScale < 0.0F || this.baseScale > 1.0F) {
         throw WorldGenAssetDiagnostics.invalid("BaseScale", "BaseScale must be from 0 through 1");
      } else if (this.prefabSize <= 0) {
         throw WorldGenAssetDiagnostics.invalid("PrefabSize", "PrefabSize must be greater than 0");
      } else {
         // The values are passed in the order scale, size, tolerance.
         return new PrefabPatternAsset.BuiltPrefabBaseCheck(this.baseScale, this.prefabSize, this.heightTolerance);
      }
   }
}
