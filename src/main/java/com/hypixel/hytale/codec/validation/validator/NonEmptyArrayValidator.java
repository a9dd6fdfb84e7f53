/*
 * Rejects zero-length arrays while letting null through, and mirrors the rule in the schema as
 * minItems 1. One shared instance serves every element type.
 */
package com.hypixel.hytale.codec.validation.validator;

import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.ArraySchema;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.codec.validation.ValidationResults;
import com.hypixel.hytale.codec.validation.Validator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Fails on an empty array; a null array passes.
 */
public class NonEmptyArrayValidator<T> implements Validator<T[]> {
   public static final NonEmptyArrayValidator<?> INSTANCE = new NonEmptyArrayValidator<>();

   @Override
   public void accept(@Nullable T[] value, @Nonnull ValidationResults results) {
      if (value != null && value.length == 0) {
         results.fail("Array can't be empty!");
      }
   }

   /**
    * The target must be an ArraySchema; any other schema makes the cast throw ClassCastException.
    */
   @Override
   public void updateSchema(@Nonnull SchemaContext context, @Nonnull Schema target) {
      ((ArraySchema)target).setMinItems(1);
   }
}
