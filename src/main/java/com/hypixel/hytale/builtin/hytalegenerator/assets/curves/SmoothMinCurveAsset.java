/*
 * Defines a curve asset decoded from two nested curves and a smoothing range, and turns them into
 * a function that feeds each input to both built child curves and combines their two outputs with
 * Calculator.smoothMin at that range. The child curves are built once, inside build, and captured
 * by the returned function; cleanUp passes on to both children.
 */
package com.hypixel.hytale.builtin.hytalegenerator.assets.curves;

import com.hypixel.hytale.builtin.hytalegenerator.assets.validators.ValidatorUtil;
import com.hypixel.hytale.builtin.hytalegenerator.math.Calculator;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.validation.Validators;

import it.unimi.dsi.fastutil.doubles.Double2DoubleFunction;

import javax.annotation.Nonnull;

public class SmoothMinCurveAsset
extends CurveAsset {
    @Nonnull
    public static final BuilderCodec<SmoothMinCurveAsset> CODEC = BuilderCodec.builder(SmoothMinCurveAsset.class, SmoothMinCurveAsset::new, ABSTRACT_CODEC).append(new KeyedCodec<CurveAsset>("CurveA", CurveAsset.CODEC, true), (smoothMinCurveAsset, curveAsset) -> {
        smoothMinCurveAsset.curveAAsset = curveAsset;
    }, smoothMinCurveAsset -> smoothMinCurveAsset.curveAAsset).add().append(new KeyedCodec<CurveAsset>("CurveB", CurveAsset.CODEC, true), (smoothMinCurveAsset, curveAsset) -> {
        smoothMinCurveAsset.curveBAsset = curveAsset;
    }, smoothMinCurveAsset -> smoothMinCurveAsset.curveBAsset).add().append(new KeyedCodec<Double>("Range", Codec.DOUBLE, true), (smoothMinCurveAsset, value) -> {
        smoothMinCurveAsset.range = value;
    }, smoothMinCurveAsset -> smoothMinCurveAsset.range).addValidator(ValidatorUtil.finiteDouble()).addValidator(Validators.greaterThanOrEqual(Double.valueOf(0.0))).add().build();
    /**
     * Placeholder children that stay in place until decoding assigns CurveA and CurveB.
     */
    private CurveAsset curveAAsset = new ConstantCurveAsset();
    private CurveAsset curveBAsset = new ConstantCurveAsset();
    private double range;

    @Override
    @Nonnull
    public Double2DoubleFunction build() {
        if (this.curveAAsset == null || this.curveBAsset == null) {
            // If either child is null, the result is 0 for every input rather than a failure.
            return in -> 0.0;
        }
        Double2DoubleFunction curveA = this.curveAAsset.build();
        Double2DoubleFunction curveB = this.curveBAsset.build();
        // The lambda reads this.range on every call, so later changes to range reach an already
        // built function, while both curves stay fixed.
        return in -> Calculator.smoothMin(this.range, curveA.applyAsDouble(in), curveB.applyAsDouble(in));
    }

    @Override
    public void cleanUp() {
        this.curveAAsset.cleanUp();
        this.curveBAsset.cleanUp();
    }
}
