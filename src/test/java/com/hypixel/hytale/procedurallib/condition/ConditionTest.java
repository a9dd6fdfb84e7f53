package com.hypixel.hytale.procedurallib.condition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.procedurallib.logic.GeneralNoise;

import org.junit.jupiter.api.Test;

class ConditionTest {
   @Test
   void thresholdsTakeTheLowerEdgeAndNotTheUpper() {
      IDoubleCondition span = new DoubleThresholdCondition(new DoubleThreshold.Single(0.2, 0.5));
      assertTrue(span.eval(0.2));
      assertTrue(span.eval(0.4999));
      assertFalse(span.eval(0.5));
      assertFalse(span.eval(0.1999));
      IDoubleThreshold two = new DoubleThreshold.Multiple(new DoubleThreshold.Single[]{new DoubleThreshold.Single(0.0, 0.1), new DoubleThreshold.Single(0.9, 1.0)});
      assertTrue(two.eval(0.05) && two.eval(0.95));
      assertFalse(two.eval(0.5));
      assertTrue(new SingleDoubleCondition(0.3).eval(0.2999));
      assertFalse(new SingleDoubleCondition(0.3).eval(0.3));
   }

   @Test
   void heightThresholdsInterpolateAndClamp() {
      IHeightThresholdInterpreter basic = new BasicHeightThresholdInterpreter(new int[]{10, 20}, new float[]{0.0F, 1.0F}, 320);
      assertEquals(0.0, basic.getThreshold(0, 0, 0, -5));
      assertEquals(0.5, basic.getThreshold(0, 0, 0, 15), 1e-6);
      assertEquals(1.0, basic.getThreshold(0, 0, 0, 1000));
      // Always below 10 and always from 20: the hashed chance decides only between them.
      ICoordinateCondition height = new HeightThresholdCoordinateCondition(basic);
      for (int x = 0; x < 50; x++) {
         assertFalse(height.eval(1, x, 5, x));
         assertTrue(height.eval(1, x, 25, x));
      }

      // Noise 0 picks the first threshold and noise 1 the second.
      IHeightThresholdInterpreter low = (seed, x, z, y) -> 0.2;
      IHeightThresholdInterpreter high = (seed, x, z, y) -> 0.8;
      GeneralNoise noise = new GeneralNoise(GeneralNoise.InterpolationMode.LINEAR);
      double value = noise.get(3, 0.5, 0.5);
      NoiseHeightThresholdInterpreter byNoise = new NoiseHeightThresholdInterpreter(noise, new float[]{0.0F, 1.0F}, new IHeightThresholdInterpreter[]{low, high});
      assertEquals(0.2 + 0.6 * value, byNoise.getThreshold(3, 0.5, 0.5, 0), 1e-6);
   }
}
