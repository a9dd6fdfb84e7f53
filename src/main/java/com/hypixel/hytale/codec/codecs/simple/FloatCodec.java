/*
 * Decodes any BSON numeric type into a Float by narrowing its double value, and encodes floats as
 * BSON doubles. The schema hooks build a number schema and attach an encoded default when one is
 * given, so defaults appear in the same decimal form as written values.
 */
package com.hypixel.hytale.codec.codecs.simple;

import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.exception.CodecException;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.NumberSchema;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.codec.schema.metadata.ui.UIEditor;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDouble;
import org.bson.BsonValue;

/**
 * Float values from any BSON number. Encoding goes through the float's shortest decimal text, so 0.8 is written as 0.8 and not as the nearest double of the float.
 */
public class FloatCodec extends NumberCodec<Float> {
   public FloatCodec() {
   }

   public FloatCodec(@Nonnull UIEditor.FormattedNumber format) {
      super(format);
   }

   @Nonnull
   @Override
   public Float decode(@Nonnull BsonValue bsonValue, @Nonnull ExtraInfo extraInfo) {
      if (!bsonValue.isNumber()) {
         throw new CodecException("Expected a number but found " + bsonValue.getBsonType());
      }

      // The cast to float rounds to the nearest float and turns values beyond the float range into
      // infinity; for example, 1e39 decodes as Infinity.
      return (float)bsonValue.asNumber().doubleValue();
   }

   @Nonnull
   @Override
   public BsonValue encode(@Nonnull Float value, @Nonnull ExtraInfo extraInfo) {
      // NaN and the infinities also pass through, since Double.parseDouble reads the "NaN" and
      // "Infinity" text that Float.toString produces.
      return new BsonDouble(Double.parseDouble(Float.toString(value)));
   }

   @Nonnull
   @Override
   protected Schema createSchema(@Nonnull SchemaContext context) {
      return new NumberSchema();
   }

   @Nonnull
   @Override
   protected Schema createSchema(@Nonnull SchemaContext context, @Nullable Float def) {
      Schema schema = new NumberSchema();
      if (def != null) {
         // Going through encode means a default of 0.8f is shown as 0.8, not as the longer decimal
         // of the widened float.
         schema.setDefault(this.encode(def, new ExtraInfo()));
      }

      return schema;
   }
}
