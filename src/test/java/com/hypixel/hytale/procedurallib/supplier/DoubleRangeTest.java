package com.hypixel.hytale.procedurallib.supplier;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DoubleRangeTest {
   @Test
   void factorsMapOntoTheRange() {
      IDoubleRange normal = new DoubleRange.Normal(2.0, 6.0);
      assertEquals(2.0, normal.getValue(0.0));
      assertEquals(3.0, normal.getValue(0.25));
      assertEquals(6.0, normal.getValue(1.0));
      assertEquals(-1.5F, new FloatRange.Normal(-3.0F, 0.0F).getValue(0.5F));
      IDoubleRange table = new DoubleRange.Multiple(new double[]{0.5, 0.8}, new double[]{10.0, 20.0});
      assertEquals(10.0, table.getValue(0.49));
      assertEquals(20.0, table.getValue(0.5));
      assertEquals(20.0, table.getValue(0.95));
      assertEquals(7.0, new DoubleRangeNoiseSupplier(normal, new ConstantNoise(1.25)).get(0, 1.0, 2.0));
   }

   private record ConstantNoise(double value) implements com.hypixel.hytale.procedurallib.property.NoiseProperty {
      @Override
      public double get(int seed, double x, double z) {
         return this.value;
      }

      @Override
      public double get(int seed, double x, double y, double z) {
         return this.value;
      }
   }
}
