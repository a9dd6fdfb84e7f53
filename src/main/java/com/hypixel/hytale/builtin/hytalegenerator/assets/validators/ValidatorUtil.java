/*
 * Provides one shared validator instance that writes a failure into ValidationResults for
 * non-finite doubles. finiteDouble returns that same object on every call.
 */
package com.hypixel.hytale.builtin.hytalegenerator.assets.validators;

import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.codec.validation.ValidationResults;
import com.hypixel.hytale.codec.validation.Validator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Validators shared by the generator's assets.
 */
public class ValidatorUtil {
   @Nonnull
   private static final Validator<Double> FINITE_DOUBLE = new Validator<>() {
      @Override
      public void accept(@Nullable Double value, @Nonnull ValidationResults results) {
         // A null value passes, so an absent optional field is not reported. Only NaN and the
         // infinities fail; a large finite value such as 1e308 passes.
         if (value != null && !Double.isFinite(value)) {
            results.fail("Value must be finite, but was " + value);
         }
      }

      // Adds nothing to the schema, so the finite rule is enforced only when values are validated.
      @Override
      public void updateSchema(@Nonnull SchemaContext context, @Nonnull Schema target) {
      }
   };

   /**
    * Fails on NaN and on either infinity.
    */
   @Nonnull
   public static Validator<Double> finiteDouble() {
      return FINITE_DOUBLE;
   }
}
