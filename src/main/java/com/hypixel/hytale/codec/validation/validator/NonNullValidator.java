/*
 * Fails only when the value is null, adding its message at the current key path, and leaves the
 * schema unchanged.
 */
package com.hypixel.hytale.codec.validation.validator;

import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.codec.validation.ValidationResults;
import com.hypixel.hytale.codec.validation.Validator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Fails on a null value, such as an explicit JSON null.
 */
public class NonNullValidator<T> implements Validator<T> {
   /**
    * One shared instance, cast to each caller's type by Validators.nonNull.
    */
   public static final NonNullValidator<?> INSTANCE = new NonNullValidator<>();

   @Override
   public void accept(@Nullable T value, @Nonnull ValidationResults results) {
      if (value == null) {
         results.fail("Value must not be null");
      }
   }

   @Override
   public void updateSchema(@Nonnull SchemaContext context, @Nonnull Schema target) {
   }
}
