/*
 * Stores a width-by-height grid of doubles in one flat row-major array, and every cell starts at
 * -1 after construction or clear.
 */
package com.hypixel.hytale.builtin.worldgen.climate.util;

import java.util.Arrays;

public class DoubleMap {
   public final int width;
   public final int height;
   protected final double[] values;

   public DoubleMap(int width, int height) {
      this.width = width;
      this.height = height;
      this.values = new double[width * height];
      this.clear();
   }

   /**
    * Row-major layout: in a map of width 4, (x=1, y=2) maps to 2*4+1 = 9, so x is not
    * range-checked on its own.
    */
   public int index(int x, int y) {
      return y * this.width + x;
   }

   public boolean validate(int index) {
      return index > -1 && index < this.values.length;
   }

   public void clear() {
      Arrays.fill(this.values, -1.0);
   }

   public double at(int x, int y) {
      return this.at(this.index(x, y));
   }

   public double at(int index) {
      return this.values[index];
   }

   public void set(int x, int y, double value) {
      this.set(this.index(x, y), value);
   }

   public void set(int index, double value) {
      this.values[index] = value;
   }
}
