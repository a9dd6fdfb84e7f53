/*
 * Decodes a noise reference and an accepted-value condition, and turns them into a
 * NoiseMaskCondition over that noise. build derives one child seed for the noise and extends it
 * again for the threshold, so the two get distinct seeds. buildDefault ignores its seed and
 * returns the shared default-true condition.
 */
package com.hypixel.hytale.builtin.worldgen.assets.prefab;

import com.hypixel.hytale.builtin.worldgen.assets.noise.NoiseAsset;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.procedurallib.condition.DefaultCoordinateCondition;
import com.hypixel.hytale.procedurallib.condition.ICoordinateCondition;
import com.hypixel.hytale.procedurallib.condition.NoiseMaskCondition;
import com.hypixel.hytale.procedurallib.json.SeedResource;
import com.hypixel.hytale.procedurallib.json.SeedString;
import com.hypixel.hytale.procedurallib.property.NoiseProperty;
import com.hypixel.hytale.server.core.universe.world.worldgen.WorldGenCompositionException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class NoiseConditionValue {
   public static final BuilderCodec<NoiseConditionValue> CODEC = BuilderCodec.builder(NoiseConditionValue.class, NoiseConditionValue::new)
      .append(new KeyedCodec<>("Noise", NoiseAsset.CHILD_ASSET_CODEC, true), (value, noise) -> value.noise = noise, value -> value.noise)
      .documentation("The noise evaluated by this condition.")
      .add()
      .append(
         new KeyedCodec<>("Threshold", PrefabPatternValueCodecs.CONDITION, true),
         (value, threshold) -> value.threshold = threshold,
         value -> value.threshold
      )
      .documentation("The accepted noise value or ranges.")
      .add()
      .build();
   /**
    * Empty until the Noise key is decoded. The name is only resolved through
    * PrefabPatternAsset.buildNoise at build time.
    */
   private String noise = "";
   @Nullable
   private PrefabPatternAsset.ConditionValue threshold;

   @Nonnull
   public ICoordinateCondition build(@Nonnull SeedString<? extends SeedResource> parentSeed, @Nonnull PrefabPatternAsset.BuildContext context)
      throws WorldGenCompositionException {
      // The noise uses parent + ".NoiseMaskCondition", and the threshold extends that with
      // ".DoubleCondition". For example, a parent "root" gives
      // "root.NoiseMaskCondition.DoubleCondition" for the threshold. Changing either suffix
      // changes the seeds and therefore the generated output.
      SeedString<?> seed = parentSeed.append(".NoiseMaskCondition");
      NoiseProperty property = PrefabPatternAsset.buildNoise(this.noise, seed, context);
      SeedString<?> conditionSeed = seed.append(".DoubleCondition");
      // The threshold is passed through PrefabPatternAsset.required with the label
      // NoiseMask.Threshold before it is built under the condition seed.
      return new NoiseMaskCondition(property, PrefabPatternAsset.required(this.threshold, "NoiseMask.Threshold").build(conditionSeed));
   }

   @Nonnull
   public static ICoordinateCondition buildDefault(@Nonnull SeedString<? extends SeedResource> parentSeed) {
      // The parent seed is unused, and every call returns the same DEFAULT_TRUE instance.
      return DefaultCoordinateCondition.DEFAULT_TRUE;
   }
}
