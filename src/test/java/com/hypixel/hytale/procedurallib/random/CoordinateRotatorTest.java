package com.hypixel.hytale.procedurallib.random;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CoordinateRotatorTest {
   @Test
   void rotatesAboutThePivotAfterDisplacing() {
      CoordinateRotator yaw = new CoordinateRotator(0.0, Math.PI / 2.0);
      assertEquals(0.0, yaw.randomX(0, 1.0, 0.0), 1e-9);
      assertEquals(-1.0, yaw.randomZ(0, 1.0, 0.0), 1e-9);
      CoordinateRotator pitch = new CoordinateRotator(Math.PI / 2.0, 0.0);
      assertEquals(1.0, pitch.randomZ(0, 0.0, 1.0, 0.0), 1e-9);
      CoordinateRotator pivot = new CoordinateOriginRotator(0.0, Math.PI, 10.0, 0.0, 10.0);
      assertEquals(10.0, pivot.randomX(0, 10.0, 10.0), 1e-9);
      assertEquals(8.0, pivot.randomX(0, 12.0, 10.0), 1e-9);
      ICoordinateRandomizer shifted = new RotatedCoordinateRandomizer(
         new CoordinateRandomizer(
            new CoordinateRandomizer.AmplitudeNoiseProperty[]{new CoordinateRandomizer.AmplitudeNoiseProperty(new Half(), 4.0)},
            new CoordinateRandomizer.AmplitudeNoiseProperty[0],
            new CoordinateRandomizer.AmplitudeNoiseProperty[0]
         ),
         yaw
      );
      // Noise 0.75 moves x by +2 before the quarter turn takes x onto -z.
      assertEquals(-3.0, shifted.randomZ(0, 1.0, 0.0), 1e-9);
   }

   private static final class Half implements com.hypixel.hytale.procedurallib.property.NoiseProperty {
      @Override
      public double get(int seed, double x, double z) {
         return 0.75;
      }

      @Override
      public double get(int seed, double x, double y, double z) {
         return 0.75;
      }
   }
}
