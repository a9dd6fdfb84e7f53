/*
 * Lifts a single-value validator to arrays. accept pushes each index on the results' extra info,
 * runs the element validator so its entries carry that index in their key path, then pops the
 * index again. updateSchema forwards the rule to the array's item schema.
 */
package com.hypixel.hytale.codec.validation.validator;

import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.ArraySchema;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.codec.validation.ValidationResults;
import com.hypixel.hytale.codec.validation.Validator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Runs the element validator on each element, at the element's index in the key path; a null
 * array passes.
 */
public class ArrayValidator<T> implements Validator<T[]> {
   @Nonnull
   private final Validator<T> validator;

   public ArrayValidator(@Nonnull Validator<T> validator) {
      this.validator = validator;
   }

   @Override
   public void accept(@Nullable T[] value, @Nonnull ValidationResults results) {
      if (value != null) {
         ExtraInfo extraInfo = results.getExtraInfo();

         for (int i = 0; i < value.length; i++) {
            // For a three-element array the element validator runs at index keys 0, 1 and 2; a
            // null element is still passed on to it.
            extraInfo.pushIntKey(i);

            try {
               this.validator.accept(value[i], results);
            } finally {
               // Popped in finally so that an element validator that throws still leaves the key
               // path as it was.
               extraInfo.popKey();
            }
         }
      }
   }

   /**
    * Updates the item schema, unless it refers to a shared definition: the rule belongs to this
    * array only.
    */
   @Override
   public void updateSchema(@Nonnull SchemaContext context, @Nonnull Schema target) {
      Schema item = ((ArraySchema)target).getItem();
      if (item != null && item.getRef() == null) {
         this.validator.updateSchema(context, item);
      }
   }
}
