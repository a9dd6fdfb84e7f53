/*
 * Base for number codecs that describe themselves as a JSON schema. Subclasses build the schema
 * through the two createSchema hooks. Both toSchema overloads pass that schema through
 * applyFormat, which adds a formatted-number UI editor only when a format was given at
 * construction.
 */
package com.hypixel.hytale.codec.codecs.simple;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.PrimitiveCodec;
import com.hypixel.hytale.codec.RawJsonCodec;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.codec.schema.metadata.ui.UIEditor;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class NumberCodec<T extends Number>
  implements Codec<T>, RawJsonCodec<T>, PrimitiveCodec {
  /**
   * Null when the no-argument constructor was used, in which case schemas are returned unchanged.
   */
  @Nullable
  private final UIEditor.FormattedNumber format;

  protected NumberCodec() {
    this.format = null;
  }

  protected NumberCodec(@Nonnull UIEditor.FormattedNumber format) {
    this.format = format;
  }

  @Nonnull
  @Override
  public Schema toSchema(@Nonnull SchemaContext context) {
    return applyFormat(createSchema(context));
  }

  @Nonnull
  @Override
  public Schema toSchema(@Nonnull SchemaContext context, @Nullable T def) {
    return applyFormat(createSchema(context, def));
  }

  @Nonnull
  protected abstract Schema createSchema(@Nonnull SchemaContext context);

  @Nonnull
  protected abstract Schema createSchema(@Nonnull SchemaContext context, @Nullable T def);

  @Nonnull
  private Schema applyFormat(@Nonnull Schema schema) {
    if (this.format != null) {
      schema.getHytale().setUiEditorComponent(new UIEditor.FormattedNumber(
          this.format.getStep(),
          this.format.getSuffix(),
          this.format.getMaxDecimalPlaces()
      ));
    }
    return schema;
  }
}
