/*
 * Holds one point of a manual curve, decoded from JSON with required finite "In" and "Out"
 * doubles. The asset codec also fills an id and extra asset data. build() packs In as x and Out as
 * y into a Vector2d, which ManualCurveAsset passes to NodeFunction.addPoint. getIn() feeds that
 * class's duplicate-In check.
 */
package com.hypixel.hytale.builtin.hytalegenerator.assets.curves.manual;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.builtin.hytalegenerator.assets.validators.ValidatorUtil;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;

import javax.annotation.Nonnull;

import org.joml.Vector2d;

public class PointInOutAsset implements JsonAssetWithMap<String, DefaultAssetMap<String, PointInOutAsset>> {
   @Nonnull
   public static final AssetBuilderCodec<String, PointInOutAsset> CODEC = AssetBuilderCodec.builder(
         PointInOutAsset.class, PointInOutAsset::new, Codec.STRING, (asset, o) -> asset.id = o, asset -> asset.id, (o, i) -> o.data = i, o -> o.data
      )
      .append(new KeyedCodec<>("In", Codec.DOUBLE, true), (asset, i) -> asset.in = i, asset -> asset.in)
      .addValidator(ValidatorUtil.finiteDouble())
      .add()
      .append(new KeyedCodec<>("Out", Codec.DOUBLE, true), (asset, i) -> asset.out = i, asset -> asset.out)
      .addValidator(ValidatorUtil.finiteDouble())
      .add()
      .build();
   private String id;
   private AssetExtraInfo.Data data;
   /**
    * Both coordinates stay 0.0 until the codec sets them.
    */
   private double in = 0.0;
   private double out = 0.0;

   private PointInOutAsset() {
   }

   @Nonnull
   public Vector2d build() {
      // A new vector is returned on each call, so callers may change it without affecting this
      // asset.
      return new Vector2d(this.in, this.out);
   }

   public double getIn() {
      return this.in;
   }

   @Override
   public String getId() {
      return this.id;
   }
}
