/*
 * Holds parallel Positions and Values arrays and turns them into a
 * BasicHeightThresholdInterpreter. The seed and build context are ignored, and the arrays go
 * straight through without a length check at this point.
 */
package com.hypixel.hytale.builtin.worldgen.assets.prefab;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.procedurallib.condition.BasicHeightThresholdInterpreter;
import com.hypixel.hytale.procedurallib.condition.IHeightThresholdInterpreter;
import com.hypixel.hytale.procedurallib.json.SeedResource;
import com.hypixel.hytale.procedurallib.json.SeedString;

import javax.annotation.Nonnull;

public final class BasicHeightThresholdValue implements HeightThresholdValue {
   public static final BuilderCodec<BasicHeightThresholdValue> CODEC = BuilderCodec.builder(
         BasicHeightThresholdValue.class, BasicHeightThresholdValue::new
      )
      .append(
         new KeyedCodec<>("Positions", Codec.INT_ARRAY, true),
         (value, positions) -> value.positions = positions,
         value -> value.positions
      )
      .documentation("The ordered world Y coordinates for height interpolation. The array must match Values in length.")
      .add()
      .append(
         new KeyedCodec<>("Values", Codec.FLOAT_ARRAY, true),
         (value, thresholds) -> value.values = thresholds,
         value -> value.values
      )
      .documentation("The condition values at corresponding Positions entries. The array must match Positions in length.")
      .add()
      .build();
   /**
    * Both arrays default to empty, so a value with neither key still builds, with empty tables.
    */
   private int[] positions = new int[0];
   private float[] values = new float[0];

   @Nonnull
   @Override
   public IHeightThresholdInterpreter build(
      @Nonnull SeedString<? extends SeedResource> parentSeed, @Nonnull PrefabPatternAsset.BuildContext context
   ) {
      // The arrays are handed over as stored, along with the fixed third argument 320, and no seed
      // is derived.
      return new BasicHeightThresholdInterpreter(this.positions, this.values, 320);
   }
}
