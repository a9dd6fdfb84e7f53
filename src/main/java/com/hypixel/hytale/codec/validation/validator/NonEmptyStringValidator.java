/*
 * Rejects the empty string while letting null through, and records the same rule as minLength 1 on
 * a string schema. Callers share the single INSTANCE.
 */
package com.hypixel.hytale.codec.validation.validator;

import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.codec.schema.config.StringSchema;
import com.hypixel.hytale.codec.validation.ValidationResults;
import com.hypixel.hytale.codec.validation.Validator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Fails on an empty string; a null string passes.
 */
public class NonEmptyStringValidator implements Validator<String> {
   public static final NonEmptyStringValidator INSTANCE = new NonEmptyStringValidator();

   @Override
   public void accept(@Nullable String value, @Nonnull ValidationResults results) {
      // A string of one space has length 1 and passes; only zero length fails.
      if (value != null && value.isEmpty()) {
         results.fail("String can't be empty!");
      }
   }

   /**
    * Expects a StringSchema target; the cast throws on any other schema.
    */
   @Override
   public void updateSchema(@Nonnull SchemaContext context, @Nonnull Schema target) {
      ((StringSchema)target).setMinLength(1);
   }
}
