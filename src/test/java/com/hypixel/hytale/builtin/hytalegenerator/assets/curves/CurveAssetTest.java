/*
 * Decodes curve assets from JSON and checks the functions they build: a smooth minimum of a manual
 * ramp and a constant 0.5, and the validation of manual points.
 */
package com.hypixel.hytale.builtin.hytalegenerator.assets.curves;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.builtin.hytalegenerator.assets.curves.manual.ManualCurveAsset;
import com.hypixel.hytale.codec.ExtraInfo;

import it.unimi.dsi.fastutil.doubles.Double2DoubleFunction;

import org.bson.BsonDocument;
import org.junit.jupiter.api.Test;

class CurveAssetTest {
   static {
      CurveAsset.CODEC.register("Manual", ManualCurveAsset.class, ManualCurveAsset.CODEC);
      CurveAsset.CODEC.register("Constant", ConstantCurveAsset.class, ConstantCurveAsset.CODEC);
   }

   private static final String RAMP = "{\"Type\": \"Manual\", \"TailMode\": \"Constant\", \"Points\": [{\"In\": 1, \"Out\": 1}, {\"In\": 0, \"Out\": 0}]}";

   /**
    * Builds the smooth minimum of the ramp and the constant with the given range. If decoding
    * reported anything, the assertion fails with the validation entries as its message.
    */
   private static Double2DoubleFunction smoothMin(double range) {
      String json = "{\"CurveA\": " + RAMP + ", \"CurveB\": {\"Type\": \"Constant\", \"Value\": 0.5}, \"Range\": " + range + "}";
      ExtraInfo extraInfo = new ExtraInfo();
      SmoothMinCurveAsset asset = SmoothMinCurveAsset.CODEC.decode(BsonDocument.parse(json), extraInfo);
      assertTrue(extraInfo.getValidationResults().getEntries().isEmpty(), extraInfo.getValidationResults().getEntries().toString());
      return asset.build();
   }

   @Test
   void manualPointsInterpolateWithConstantTailsAndRangeZeroIsThePlainMinimum() {
      Double2DoubleFunction curve = smoothMin(0.0);
      // Points were given out of order; the ramp still runs from (0,0) to (1,1).
      assertEquals(0.0, curve.get(-3.0));
      // With range 0 the result is min(ramp, 0.5). Below 0 the constant tail holds 0, up to 0.5 it
      // follows the ramp, and from 0.5 on it is 0.5, including at 9, where the ramp's tail holds
      // 1.
      assertEquals(0.25, curve.get(0.25), 1.0E-12);
      assertEquals(0.5, curve.get(0.75), 1.0E-12);
      assertEquals(0.5, curve.get(9.0));
   }

   @Test
   void rangeRoundsTheCornerWhereTheCurvesMeet() {
      Double2DoubleFunction curve = smoothMin(1.0);
      // Both curves are 0.5 at 0.5: min 0.5 less range / 4.
      assertEquals(0.25, curve.get(0.5), 1.0E-12);
      // The rounding also pulls nearby values below the plain minimum, which is 0.25 at 0.25.
      assertTrue(curve.get(0.25) < 0.25);
   }

   @Test
   void repeatedInValuesAreRejected() {
      ExtraInfo extraInfo = new ExtraInfo();
      // The Manual codec is used directly, so no Type key is needed; two points with In 1 must be
      // reported as a validation failure.
      String json = "{\"TailMode\": \"Constant\", \"Points\": [{\"In\": 1, \"Out\": 1}, {\"In\": 1, \"Out\": 2}]}";
      ManualCurveAsset.CODEC.decode(BsonDocument.parse(json), extraInfo);
      assertTrue(extraInfo.getValidationResults().hasFailed());
   }
}
