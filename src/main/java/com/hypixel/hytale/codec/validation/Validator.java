/*
 * Defines the core check: accept inspects a value that may be null and records into the results,
 * updateSchema writes the same rule into a generated schema, and late adapts both into a
 * LateValidator.
 */
package com.hypixel.hytale.codec.validation;

import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.Schema;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Checks a decoded value, recording failures and warnings in the results, and describes its rule
 * in the schema of the value.
 */
public interface Validator<T> {
   void accept(@Nullable T value, @Nonnull ValidationResults results);

   void updateSchema(@Nonnull SchemaContext context, @Nonnull Schema target);

   /**
    * This validator as a late one, for fields that look it up on first use.
    */
   @Nonnull
   default LateValidator<T> late() {
      // Captured under a plain name so the anonymous class can delegate to it.
      Validator<T> validator = this;
      return new LateValidator<>() {
         @Override
         public void acceptLate(@Nullable T value, @Nonnull ValidationResults results, @Nonnull ExtraInfo extraInfo) {
            // The extra info argument is dropped; the plain validator reads key paths through the
            // results instead.
            validator.accept(value, results);
         }

         @Override
         public void updateSchema(@Nonnull SchemaContext context, @Nonnull Schema target) {
            validator.updateSchema(context, target);
         }
      };
   }
}
