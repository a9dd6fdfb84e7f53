/*
 * Requires an int array of exactly the configured length, reporting null as its own failure, and
 * limits the matching array schema to that fixed item count.
 */
package com.hypixel.hytale.codec.validation.validator;

import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.ArraySchema;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.codec.validation.ValidationResults;
import com.hypixel.hytale.codec.validation.Validator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class IntArraySizeValidator implements Validator<int[]> {
  private int size;

  public IntArraySizeValidator(int size) {
    this.size = size;
  }

  @Override
  public void accept(@Nullable int[] array, @Nonnull ValidationResults results) {
    if (array == null) {
      results.fail("Array must not be null");
      return;
    }
    if (array.length != size) {
      results.fail(
          String.format("Array size is invalid! Was %s, expected %s", array.length, size));
    }
  }

  @Override
  public void updateSchema(SchemaContext context, Schema target) {
    // The cast assumes the schema being updated is an ArraySchema; setting minItems and maxItems
    // to the same value leaves only one allowed length.
    ArraySchema arr = (ArraySchema) target;
    arr.setMinItems(size);
    arr.setMaxItems(size);
  }
}
