/*
 * Picks weighted values in logarithmic time. The Builder appends each value with a running total
 * of weights, and build trims both arrays to size. get scales a uniform random draw by the total
 * and binary-searches the running totals.
 */
package com.hypixel.hytale.common.map;

import java.util.Arrays;
import java.util.Random;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An immutable weighted map over an array of values and their running weight totals. Build it
 * with {@link #builder}.
 */
public class WeightedMap<T> implements IWeightedMap<T> {
   @Nonnull
   private final T[] values;
   /**
    * cumulative[i] is the sum of the weights of values 0 to i.
    */
   @Nonnull
   private final double[] cumulative;

   private WeightedMap(@Nonnull T[] values, @Nonnull double[] cumulative) {
      this.values = values;
      this.cumulative = cumulative;
   }

   /**
    * The empty array gives the element type of the built map's value array.
    */
   @Nonnull
   public static <T> WeightedMap.Builder<T> builder(@Nonnull T[] emptyArray) {
      return new WeightedMap.Builder<>(emptyArray);
   }

   @Nullable
   @Override
   public T get(@Nonnull Random random) {
      int n = this.values.length;
      // An empty map, or one whose weights add up to zero or less, returns null; the negated test
      // also sends NaN there.
      double total = n == 0 ? 0.0 : this.cumulative[n - 1];
      if (!(total > 0.0)) {
         return null;
      }

      // r lies in [0, total). With weights 1 and 3 the totals are 1 and 4, and r = 2.5 picks the
      // second value.
      double r = random.nextDouble() * total;
      // The first value whose running total exceeds r; zero-weight values are never chosen.
      int low = 0;
      int high = n - 1;
      while (low < high) {
         int mid = low + high >>> 1;
         if (this.cumulative[mid] > r) {
            high = mid;
         } else {
            low = mid + 1;
         }
      }

      return this.values[low];
   }

   @Nonnull
   @Override
   public T[] internalKeys() {
      // A clone, so callers can't change the map's values.
      return this.values.clone();
   }

   /**
    * Collects values with their weights in insertion order.
    */
   public static class Builder<T> {
      @Nonnull
      private T[] values;
      @Nonnull
      private double[] cumulative = new double[0];
      private int size;

      private Builder(@Nonnull T[] emptyArray) {
         // A zero-length copy keeps the runtime element type, so later copies make a T[] of that
         // type.
         this.values = Arrays.copyOf(emptyArray, 0);
      }

      @Nonnull
      public WeightedMap.Builder<T> put(T value, double weight) {
         if (this.size == this.values.length) {
            // Capacity grows 4, 8, 16 and so on; both arrays grow together so their indexes stay
            // aligned.
            int capacity = Math.max(4, this.size * 2);
            this.values = Arrays.copyOf(this.values, capacity);
            this.cumulative = Arrays.copyOf(this.cumulative, capacity);
         }

         double previous = this.size == 0 ? 0.0 : this.cumulative[this.size - 1];
         this.values[this.size] = value;
         // The weight isn't checked, so a zero weight repeats the previous total and that value
         // can't be drawn.
         this.cumulative[this.size] = previous + weight;
         this.size++;
         return this;
      }

      public int size() {
         return this.size;
      }

      @Nonnull
      public IWeightedMap<T> build() {
         return new WeightedMap<>(Arrays.copyOf(this.values, this.size), Arrays.copyOf(this.cumulative, this.size));
      }
   }
}
