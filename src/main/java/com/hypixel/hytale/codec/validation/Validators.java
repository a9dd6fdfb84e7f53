/*
 * Gathers factories for the stock validators. The parameterless ones hand out shared singletons
 * cast to the caller's type, since those checks don't depend on the element type. The bounded ones
 * build a new RangeValidator or NotEqualValidator on each call, choosing which bounds are set and
 * whether each is inclusive.
 */
package com.hypixel.hytale.codec.validation;

import com.hypixel.hytale.codec.validation.validator.NonEmptyArrayValidator;
import com.hypixel.hytale.codec.validation.validator.NonEmptyStringValidator;
import com.hypixel.hytale.codec.validation.validator.NonNullArrayElementsValidator;
import com.hypixel.hytale.codec.validation.validator.NonNullValidator;
import com.hypixel.hytale.codec.validation.validator.NotEqualValidator;
import com.hypixel.hytale.codec.validation.validator.RangeValidator;

import javax.annotation.Nonnull;

/**
 * Factories of the common validators. Except for {@link #nonNull()}, every validator here lets a
 * null value pass.
 */
public final class Validators {
   private Validators() {
   }

   @SuppressWarnings("unchecked")
   @Nonnull
   public static <T> Validator<T> nonNull() {
      // The cast only changes the type argument; NonNullValidator only compares the value with
      // null.
      return (Validator<T>)NonNullValidator.INSTANCE;
   }

   @Nonnull
   public static Validator<String> nonEmptyString() {
      return NonEmptyStringValidator.INSTANCE;
   }

   @SuppressWarnings("unchecked")
   @Nonnull
   public static <T> Validator<T[]> nonEmptyArray() {
      // The cast goes through Validator<?> to get past the compiler's check on the wildcard type,
      // which would reject a direct cast to Validator<T[]>.
      return (Validator<T[]>)(Validator<?>)NonEmptyArrayValidator.INSTANCE;
   }

   @SuppressWarnings("unchecked")
   @Nonnull
   public static <T> Validator<T[]> nonNullArrayElements() {
      return (Validator<T[]>)(Validator<?>)NonNullArrayElementsValidator.INSTANCE;
   }

   /**
    * Inclusive at both ends.
    */
   @Nonnull
   public static <T extends Comparable<T>> Validator<T> range(@Nonnull T min, @Nonnull T max) {
      return new RangeValidator<>(min, true, max, true);
   }

   @Nonnull
   public static <T extends Comparable<T>> Validator<T> min(@Nonnull T min) {
      // Builds the same validator as greaterThanOrEqual: an inclusive minimum and no upper bound.
      // With min(0), -1 fails and 0 passes.
      return new RangeValidator<>(min, true, null, false);
   }

   @Nonnull
   public static <T extends Comparable<T>> Validator<T> max(@Nonnull T max) {
      return new RangeValidator<>(null, false, max, true);
   }

   @Nonnull
   public static <T extends Comparable<T>> Validator<T> greaterThan(@Nonnull T min) {
      // Exclusive lower bound: greaterThan(0) fails 0 and passes 1.
      return new RangeValidator<>(min, false, null, false);
   }

   @Nonnull
   public static <T extends Comparable<T>> Validator<T> greaterThanOrEqual(@Nonnull T min) {
      return new RangeValidator<>(min, true, null, false);
   }

   @Nonnull
   public static <T> Validator<T> notEqual(@Nonnull T value) {
      return new NotEqualValidator<>(value);
   }
}
