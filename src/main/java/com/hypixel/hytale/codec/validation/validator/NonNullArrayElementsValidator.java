/*
 * Checks every slot of an array for null and adds one failure per null slot, so one array can
 * yield several entries. It leaves the schema unchanged.
 */
package com.hypixel.hytale.codec.validation.validator;

import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.codec.validation.ValidationResults;
import com.hypixel.hytale.codec.validation.Validator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Fails once for each null element; a null array passes.
 */
public class NonNullArrayElementsValidator<T> implements Validator<T[]> {
   public static final NonNullArrayElementsValidator<?> INSTANCE = new NonNullArrayElementsValidator<>();

   @Override
   public void accept(@Nullable T[] value, @Nonnull ValidationResults results) {
      if (value != null) {
         for (int i = 0; i < value.length; i++) {
            if (value[i] == null) {
               // The index goes in the message, not the key path: for {a, null, null}, two
               // failures name indexes 1 and 2, both at the array's own path.
               results.fail(String.format("Element at index %s must not be null", i));
            }
         }
      }
   }

   @Override
   public void updateSchema(@Nonnull SchemaContext context, @Nonnull Schema target) {
   }
}
