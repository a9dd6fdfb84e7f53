package com.hypixel.hytale.math.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MathUtilTest {
   @Test
   void floorAndCeilRoundTowardInfinityOnNegatives() {
      assertEquals(-1, MathUtil.floor(-0.5));
      assertEquals(-1, MathUtil.floor(-1.0));
      assertEquals(-2, MathUtil.floor(-1.0001));
      assertEquals(2, MathUtil.floor(2.9));
      assertEquals(-3, MathUtil.fastFloor(-2.5F));
      assertEquals(0, MathUtil.ceil(-0.5));
      assertEquals(1, MathUtil.ceil(0.01));
      assertEquals(3, MathUtil.ceil(3.0));
      assertEquals(0.13, MathUtil.round(0.125, 2), 1e-12);
      assertEquals(-0.12, MathUtil.round(-0.125, 2), 1e-12);
   }

   @Test
   void anglesWrapIntoMinusPiToPi() {
      float pi = (float)Math.PI;
      assertEquals(-pi / 2, MathUtil.wrapAngle(3 * pi / 2), 1e-5F);
      assertEquals(pi / 2, MathUtil.wrapAngle(-3 * pi / 2), 1e-5F);
      assertEquals(0.0F, MathUtil.wrapAngle(4 * pi), 1e-5F);
      // The shortest turn from 170 to -170 degrees is +20 degrees, across the seam.
      assertEquals(Math.toRadians(20), MathUtil.compareAngle((float)Math.toRadians(-170), (float)Math.toRadians(170)), 1e-5);
   }
}
