/*
 * Decodes any BSON numeric type into a Double and always encodes as a BSON double. The schema
 * hooks build a number schema and, when a default is given, attach that default in the same
 * encoded form decode would accept.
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
 * Double values from any BSON number.
 */
public class DoubleCodec extends NumberCodec<Double> {
   public DoubleCodec() {
   }

   public DoubleCodec(@Nonnull UIEditor.FormattedNumber format) {
      super(format);
   }

   @Nonnull
   @Override
   public Double decode(@Nonnull BsonValue bsonValue, @Nonnull ExtraInfo extraInfo) {
      if (!bsonValue.isNumber()) {
         throw new CodecException("Expected a number but found " + bsonValue.getBsonType());
      }

      // asNumber accepts int32, int64, double and decimal128 alike. Large int64 values can lose
      // precision; for example, 9007199254740993 becomes 9007199254740992.
      return bsonValue.asNumber().doubleValue();
   }

   @Nonnull
   @Override
   public BsonValue encode(@Nonnull Double value, @Nonnull ExtraInfo extraInfo) {
      // Whole values are still written as doubles, for example 3 becomes 3.0, and decode accepts
      // that form again.
      return new BsonDouble(value);
   }

   @Nonnull
   @Override
   protected Schema createSchema(@Nonnull SchemaContext context) {
      return new NumberSchema();
   }

   @Nonnull
   @Override
   protected Schema createSchema(@Nonnull SchemaContext context, @Nullable Double def) {
      Schema schema = new NumberSchema();
      if (def != null) {
         // The default goes through encode so the schema shows exactly what encode would write; a
         // fresh ExtraInfo is used because no key path applies here.
         schema.setDefault(this.encode(def, new ExtraInfo()));
      }

      return schema;
   }
}
