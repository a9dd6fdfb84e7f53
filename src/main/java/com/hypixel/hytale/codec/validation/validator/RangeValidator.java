/*
 * Checks a comparable value against an optional lower bound and an optional upper bound using
 * compareTo, adding one failure per broken bound. It also copies numeric bounds into a number
 * schema. The four constructor arguments choose which bounds exist and whether each is inclusive,
 * and Validators builds the common combinations.
 */
package com.hypixel.hytale.codec.validation.validator;

import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.NumberSchema;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.codec.validation.ValidationResults;
import com.hypixel.hytale.codec.validation.Validator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Fails when the value is below the minimum or above the maximum; either bound may be absent
 * (null) and each is inclusive or exclusive. A null value passes.
 */
public class RangeValidator<T extends Comparable<T>> implements Validator<T> {
   @Nullable
   private final T min;
   /**
    * minInclusive is ignored when min is null.
    */
   private final boolean minInclusive;
   @Nullable
   private final T max;
   private final boolean maxInclusive;

   public RangeValidator(@Nullable T min, boolean minInclusive, @Nullable T max, boolean maxInclusive) {
      this.min = min;
      this.minInclusive = minInclusive;
      this.max = max;
      this.maxInclusive = maxInclusive;
   }

   @Override
   public void accept(@Nullable T value, @Nonnull ValidationResults results) {
      if (value != null) {
         if (this.min != null) {
            int c = value.compareTo(this.min);
            // An inclusive min fails only below it, while an exclusive min also fails at it. With
            // min 5, the value 5 passes when inclusive and fails when exclusive.
            if (this.minInclusive ? c < 0 : c <= 0) {
               results.fail(String.format("Must be %s %s, but was %s", this.minInclusive ? "at least" : "greater than", this.min, value));
            }
         }

         // Checked even after a min failure, so a value outside both bounds, which is possible
         // only when min exceeds max, records two entries.
         if (this.max != null) {
            int c = value.compareTo(this.max);
            if (this.maxInclusive ? c > 0 : c >= 0) {
               results.fail(String.format("Must be %s %s, but was %s", this.maxInclusive ? "at most" : "less than", this.max, value));
            }
         }
      }
   }

   @Override
   public void updateSchema(@Nonnull SchemaContext context, @Nonnull Schema target) {
      // Only numbers have bounds in JSON schema; other comparables add nothing.
      if (target instanceof NumberSchema number) {
         // A bound that isn't a Number, such as a string, is skipped.
         if (this.min instanceof Number n) {
            if (this.minInclusive) {
               // Bounds are widened to double for the schema.
               number.setMinimum(n.doubleValue());
            } else {
               number.setExclusiveMinimum(n.doubleValue());
            }
         }

         if (this.max instanceof Number n) {
            if (this.maxInclusive) {
               number.setMaximum(n.doubleValue());
            } else {
               number.setExclusiveMaximum(n.doubleValue());
            }
         }
      }
   }
}
