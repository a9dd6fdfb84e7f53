/*
 * Reports array elements that share a key, derived from each element by the supplied function,
 * with keyName used only to label messages. The schema side only marks the array as having unique
 * items.
 */
package com.hypixel.hytale.codec.validation.validator;

import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.ArraySchema;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.codec.validation.ValidationResults;
import com.hypixel.hytale.codec.validation.Validator;

import java.util.HashMap;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class UniqueKeyInArrayValidator<T> implements Validator<T[]> {
  @Nonnull
  private final String keyName;
  @Nonnull
  private final Function<? super T, ?> key;

  public UniqueKeyInArrayValidator(@Nonnull String keyName, @Nonnull Function<? super T, ?> key) {
    this.keyName = keyName;
    this.key = key;
  }

  @Override
  public void accept(@Nullable T[] arr, @Nonnull ValidationResults results) {
    // A null array passes with no failure recorded.
    if (arr == null) return;

    // Records the index where each key is first seen; putIfAbsent keeps that first index, so keys
    // [a, b, a, a] report index 0 against 2 and index 0 against 3.
    HashMap<Object, Integer> firstIndexByKey = new HashMap<>();

    for(int i = 0; i < arr.length; ++i) {
      T obj = arr[i];
      // Null elements and null keys are skipped, so they never collide.
      if (obj != null) {
        Object value = this.key.apply(obj);
        if (value != null) {
          Integer first = firstIndexByKey.putIfAbsent(value, i);
          if (first != null) {
            results.fail(String.format("The objects at index %s and %s have the same %s '%s', which must be unique!", first, i, this.keyName, value));
          }
        }
      }
    }
  }

  @Override
  public void updateSchema(SchemaContext context, @Nonnull Schema target) {
    ArraySchema arr = (ArraySchema) target;
    arr.setUniqueItems(true);
  }
}
