/*
 * Validates that an object array has exactly the configured length, and writes the same rule into
 * the array schema by pinning both minItems and maxItems to it.
 */
package com.hypixel.hytale.codec.validation.validator;

import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.ArraySchema;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.codec.validation.ValidationResults;
import com.hypixel.hytale.codec.validation.Validator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ArraySizeValidator<T> implements Validator<T[]> {
  private final int size;

  public ArraySizeValidator(int size) {
    this.size = size;
  }

  @Override
  public void accept(@Nullable T[] array, @Nonnull ValidationResults results) {
    // A null array is reported as its own failure, and the length check is skipped.
    if (array == null) {
      results.fail("Array must not be null");
      return;
    }
    if (array.length != size) {
      results.fail(String.format("Array size is invalid! Was %s, expected %s", array.length, size));
    }
  }

  @Override
  public void updateSchema(SchemaContext context, Schema target) {
    // The target must be an ArraySchema or the cast throws ClassCastException; with size 3 the
    // schema accepts exactly three items.
    ArraySchema arr = (ArraySchema)target;
    arr.setMinItems(size);
    arr.setMaxItems(size);
  }
}
