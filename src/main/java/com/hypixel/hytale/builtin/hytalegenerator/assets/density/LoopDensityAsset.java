/*
 * Builds a density from an asset decoded with an axis, period, offset and blend distance. When the
 * asset is not skipped and these numbers pass the same checks the codec validators apply, it wraps
 * its first input in a LoopDensity. Otherwise it falls back to the first input alone, or to a
 * constant zero when skipped.
 */
package com.hypixel.hytale.builtin.hytalegenerator.assets.density;

import com.hypixel.hytale.builtin.hytalegenerator.assets.validators.ValidatorUtil;
import com.hypixel.hytale.builtin.hytalegenerator.density.ConstantValueDensity;
import com.hypixel.hytale.builtin.hytalegenerator.density.Density;
import com.hypixel.hytale.builtin.hytalegenerator.density.LoopDensity;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.EnumCodec;
import com.hypixel.hytale.codec.validation.Validators;
import com.hypixel.hytale.math.Axis;

import javax.annotation.Nonnull;

public class LoopDensityAsset extends DensityAsset {
   /**
    * Validators require Period to be finite and above zero, Offset to be finite, and BlendDistance
    * to be finite and zero or more. Keys that are not set keep the field initial values.
    */
   @Nonnull
   public static final BuilderCodec<LoopDensityAsset> CODEC = BuilderCodec.builder(LoopDensityAsset.class, LoopDensityAsset::new, ABSTRACT_CODEC)
      .append(new KeyedCodec<>("Axis", new EnumCodec<>(Axis.class), true), (t, v) -> t.axis = v, t -> t.axis)
      .add()
      .append(
         new KeyedCodec<>("Period", Codec.DOUBLE, true),
         (t, v) -> t.period = v,
         t -> t.period
      )
      .addValidator(ValidatorUtil.finiteDouble())
      .addValidator(Validators.greaterThan(0.0))
      .add()
      .append(
         new KeyedCodec<>("Offset", Codec.DOUBLE, false),
         (t, v) -> t.offset = v,
         t -> t.offset
      )
      .addValidator(ValidatorUtil.finiteDouble())
      .add()
      .append(
         new KeyedCodec<>("BlendDistance", Codec.DOUBLE, false),
         (t, v) -> t.blendDistance = v,
         t -> t.blendDistance
      )
      .addValidator(ValidatorUtil.finiteDouble())
      .addValidator(Validators.greaterThanOrEqual(0.0))
      .add()
      .build();
   @Nonnull
   private Axis axis = Axis.X;
   private double period = 1.0;
   private double offset = 0.0;
   private double blendDistance = 0.0;

   @Nonnull
   @Override
   public Density build(@Nonnull DensityAsset.Argument argument) {
      // A skipped asset yields a constant 0.0 rather than its input.
      if (this.isSkipped()) {
         return new ConstantValueDensity(0.0);
      } else if (!Double.isFinite(this.period) || !Double.isFinite(this.offset) || !Double.isFinite(this.blendDistance)) {
         return this.buildFirstInput(argument);
      } else {
         return !(this.period <= 0.0) && !(this.blendDistance < 0.0)
            ? new LoopDensity(this.buildFirstInput(argument), this.axis, this.period, this.offset, this.blendDistance)
            : this.buildFirstInput(argument);
      }
   }

   @Override
   public void cleanUp() {
      // Cleanup is delegated entirely to the inputs.
      this.cleanUpInputs();
   }
}
