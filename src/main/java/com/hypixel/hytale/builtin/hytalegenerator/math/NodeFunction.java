/*
 * addPoint keeps two parallel lists sorted by input. get returns 0 for no points, clamps outside
 * the first and last input through the tail mode, and otherwise finds the first stored input at or
 * above in and interpolates linearly from the point before it.
 */
package com.hypixel.hytale.builtin.hytalegenerator.math;

import it.unimi.dsi.fastutil.doubles.Double2DoubleFunction;
import it.unimi.dsi.fastutil.doubles.DoubleArrayList;

import javax.annotation.Nonnull;

/**
 * Piecewise linear function through points added in any order. Between points the value is
 * interpolated; beyond the first and last point the tail mode decides. With no points it is 0.
 */
public class NodeFunction implements Double2DoubleFunction {
   @Nonnull
   private final NodeFunction.TailMode tailMode;
   // Sorted by in, with outs at the same indices.
   @Nonnull
   private final DoubleArrayList ins = new DoubleArrayList();
   @Nonnull
   private final DoubleArrayList outs = new DoubleArrayList();

   public NodeFunction(@Nonnull NodeFunction.TailMode tailMode) {
      this.tailMode = tailMode;
   }

   public void addPoint(double in, double out) {
      int index = 0;

      // Linear scan that stops at the first input not below in, so a duplicate input is inserted
      // ahead of the points that already have it.
      while (index < this.ins.size() && this.ins.getDouble(index) < in) {
         index++;
      }

      this.ins.add(index, in);
      this.outs.add(index, out);
   }

   @Override
   public double get(double in) {
      int last = this.ins.size() - 1;
      if (last < 0) {
         return 0.0;
      } else if (in <= this.ins.getDouble(0)) {
         return this.tail(0);
      } else if (in >= this.ins.getDouble(last)) {
         return this.tail(last);
      } else {
         int upper = 1;

         // Stays in bounds, because in is strictly below the last input on this branch.
         while (this.ins.getDouble(upper) < in) {
            upper++;
         }

         double in0 = this.ins.getDouble(upper - 1);
         double in1 = this.ins.getDouble(upper);
         // Here in0 < in <= in1, so the divisor is never zero, even with duplicate inputs.
         // Example: points (0,0) and (10,20) with in 2.5 give t 0.25 and a result of 5.
         double t = (in - in0) / (in1 - in0);
         return this.outs.getDouble(upper - 1) + t * (this.outs.getDouble(upper) - this.outs.getDouble(upper - 1));
      }
   }

   private double tail(int endIndex) {
      return switch (this.tailMode) {
         case Constant -> this.outs.getDouble(endIndex);
      };
   }

   public static enum TailMode {
      /**
       * Holds the out value of the nearest end point.
       */
      Constant;
   }
}
