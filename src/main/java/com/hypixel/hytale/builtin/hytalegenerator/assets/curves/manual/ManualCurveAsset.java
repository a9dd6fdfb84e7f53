/*
 * Decodes a curve asset from a required "Points" array of in/out pairs and a required "TailMode",
 * and turns it into a NodeFunction. A validator on the points rejects any two points that share
 * the same In value. build() makes a new NodeFunction with the tail mode, then adds each point in
 * array order.
 */
package com.hypixel.hytale.builtin.hytalegenerator.assets.curves.manual;

import com.hypixel.hytale.builtin.hytalegenerator.assets.curves.CurveAsset;
import com.hypixel.hytale.builtin.hytalegenerator.math.NodeFunction;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.EnumCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.codec.validation.ValidationResults;
import com.hypixel.hytale.codec.validation.Validator;

import it.unimi.dsi.fastutil.doubles.DoubleOpenHashSet;

import javax.annotation.Nonnull;

import org.joml.Vector2d;

public class ManualCurveAsset extends CurveAsset {
   @Nonnull
   public static final BuilderCodec<ManualCurveAsset> CODEC = BuilderCodec.builder(
         ManualCurveAsset.class, ManualCurveAsset::new, CurveAsset.ABSTRACT_CODEC
      )
      .append(new KeyedCodec<>("Points", new ArrayCodec<>(PointInOutAsset.CODEC, PointInOutAsset[]::new), true), (asset, value) -> asset.nodes = value, asset -> asset.nodes)
      .addValidator(new Validator<PointInOutAsset[]>() {
         // Rejects curves with two points sharing the same In value
         @Override
         public void accept(PointInOutAsset[] points, ValidationResults results) {
            // The set is sized to the point count, so adding every In value never needs it to
            // grow.
            DoubleOpenHashSet inSet = new DoubleOpenHashSet(points.length);

            for (PointInOutAsset point : points) {
               // Each In is checked before it is added, so the second point with a value fails.
               // For In values 0, 0.5, 0 the third point fails with "More than one point with In
               // value: 0.0".
               if (inSet.contains(point.getIn())) {
                  results.fail("More than one point with In value: " + point.getIn());
                  // Returning after the first failure means only one duplicate is reported, even
                  // if the array holds several.
                  return;
               }

               inSet.add(point.getIn());
            }
         }

         @Override
         public void updateSchema(SchemaContext context, Schema target) {
         }
      })
      .add()
      .<NodeFunction.TailMode>append(
         new KeyedCodec<>("TailMode", new EnumCodec<>(NodeFunction.TailMode.class), true),
         (asset, value) -> asset.tailMode = value,
         asset -> asset.tailMode
      )
      .add()
      .build();
   @Nonnull
   private PointInOutAsset[] nodes = new PointInOutAsset[0];
   @Nonnull
   private NodeFunction.TailMode tailMode = NodeFunction.TailMode.Constant;

   /**
    * Private, so instances come only from CODEC.
    */
   private ManualCurveAsset() {
   }

   @Nonnull
   @Override
   public NodeFunction build() {
      // The tail mode is given to the constructor because NodeFunction has no other way shown here
      // to receive it.
      NodeFunction nodeFunction = new NodeFunction(this.tailMode);

      // Points are added in array order. Any sorting by In is left to NodeFunction.addPoint.
      for (PointInOutAsset node : this.nodes) {
         Vector2d point = node.build();
         nodeFunction.addPoint(point.x, point.y);
      }

      return nodeFunction;
   }

   @Override
   public void cleanUp() {
   }
}
