/*
 * Holds a single-value validator together with an ArrayValidator and a MapValueValidator built
 * around it in the constructor. Each wrapper is therefore made once per cache, and every getter
 * returns the same instance.
 */
package com.hypixel.hytale.codec.validation;

import com.hypixel.hytale.codec.validation.validator.ArrayValidator;
import com.hypixel.hytale.codec.validation.validator.MapValueValidator;

import javax.annotation.Nonnull;

/**
 * One validator of single values, with its array and map-value forms made once and shared by
 * every field that uses them.
 */
public class ValidatorCache<T> {
   @Nonnull
   private final Validator<T> validator;
   @Nonnull
   private final ArrayValidator<T> arrayValidator;
   @Nonnull
   private final MapValueValidator<T> mapValueValidator;

   public ValidatorCache(@Nonnull Validator<T> validator) {
      this.validator = validator;
      // Both wrappers call this same validator object for every element or value they check.
      this.arrayValidator = new ArrayValidator<>(validator);
      this.mapValueValidator = new MapValueValidator<>(validator);
   }

   @Nonnull
   public Validator<T> getValidator() {
      return this.validator;
   }

   @Nonnull
   public ArrayValidator<T> getArrayValidator() {
      return this.arrayValidator;
   }

   @Nonnull
   public MapValueValidator<T> getMapValueValidator() {
      return this.mapValueValidator;
   }
}
