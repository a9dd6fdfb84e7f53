/*
 * Declares the late form of a validator: acceptLate checks a value that may be null against the
 * decode's extra info and records into the results, and updateSchema writes the same rule into a
 * schema.
 */
package com.hypixel.hytale.codec.validation;

import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.Schema;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A validator that also sees the decode's extra info. Fields take it through a supplier, so it is
 * looked up on first use rather than when the codec is built.
 */
public interface LateValidator<T> {
   void acceptLate(@Nullable T value, @Nonnull ValidationResults results, @Nonnull ExtraInfo extraInfo);

   void updateSchema(@Nonnull SchemaContext context, @Nonnull Schema target);
}
