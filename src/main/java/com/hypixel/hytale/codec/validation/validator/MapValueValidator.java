/*
 * Lifts a single-value validator to map values. accept walks the entries and pushes each key as
 * text on the extra info, so recorded entries name that key. updateSchema applies the element rule
 * to the object schema's property schemas and to its additional-properties schema.
 */
package com.hypixel.hytale.codec.validation.validator;

import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.ObjectSchema;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.codec.validation.ValidationResults;
import com.hypixel.hytale.codec.validation.Validator;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Runs the value validator on each value of a map, at the entry's key in the key path; a null map
 * passes.
 */
public class MapValueValidator<T> implements Validator<Map<?, T>> {
   @Nonnull
   private final Validator<T> validator;

   public MapValueValidator(@Nonnull Validator<T> validator) {
      this.validator = validator;
   }

   @Override
   public void accept(@Nullable Map<?, T> value, @Nonnull ValidationResults results) {
      if (value != null) {
         ExtraInfo extraInfo = results.getExtraInfo();

         for (Map.Entry<?, T> entry : value.entrySet()) {
            // String.valueOf turns any key type into a path segment; a null key becomes the text
            // null.
            extraInfo.pushKey(String.valueOf(entry.getKey()));

            try {
               this.validator.accept(entry.getValue(), results);
            } finally {
               // Always popped, even if the value validator throws, so entries recorded later get
               // the right path.
               extraInfo.popKey();
            }
         }
      }
   }

   /**
    * Updates the value schemas; a value schema that refers to a shared definition is left alone,
    * since the rule belongs to this map only.
    */
   @Override
   public void updateSchema(@Nonnull SchemaContext context, @Nonnull Schema target) {
      // A target that isn't an object schema is left unchanged.
      if (target instanceof ObjectSchema object) {
         if (object.getProperties() != null) {
            object.getProperties().values().forEach(schema -> this.updateValueSchema(context, schema));
         }

         if (object.getAdditionalProperties() != null) {
            this.updateValueSchema(context, object.getAdditionalProperties());
         }
      }
   }

   private void updateValueSchema(@Nonnull SchemaContext context, @Nonnull Schema schema) {
      // Follows the same rule as ArrayValidator: only inline value schemas are changed.
      if (schema.getRef() == null) {
         this.validator.updateSchema(context, schema);
      }
   }
}
