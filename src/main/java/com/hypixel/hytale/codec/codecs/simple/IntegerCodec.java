/*
 * Decodes BSON numbers into Integer by way of IntegralValues, which applies the whole-number and
 * range checks, and always encodes as BSON int32. The schema hooks produce an integer schema,
 * optionally with the default encoded the same way.
 */
package com.hypixel.hytale.codec.codecs.simple;

import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.exception.CodecException;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.IntegerSchema;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.codec.schema.metadata.ui.UIEditor;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonInt32;
import org.bson.BsonValue;

/**
 * Integer values; a whole double such as 3.0 is accepted, a fraction or a value beyond the int range fails.
 */
public class IntegerCodec extends NumberCodec<Integer> {
   public IntegerCodec() {
   }

   public IntegerCodec(@Nonnull UIEditor.FormattedNumber format) {
      super(format);
   }

   @Nonnull
   @Override
   public Integer decode(@Nonnull BsonValue bsonValue, @Nonnull ExtraInfo extraInfo) {
      if (!bsonValue.isNumber()) {
         throw new CodecException("Expected a number but found " + bsonValue.getBsonType());
      }

      // The narrowing cast keeps the value exactly, because toLong has already checked it against
      // the int bounds. For example, an int64 3000000000 fails as out of range, and 2.5 fails as
      // not whole.
      return (int)IntegralValues.toLong(bsonValue, Integer.MIN_VALUE, Integer.MAX_VALUE);
   }

   @Nonnull
   @Override
   public BsonValue encode(@Nonnull Integer value, @Nonnull ExtraInfo extraInfo) {
      // Always int32, which decode accepts again without conversion.
      return new BsonInt32(value);
   }

   @Nonnull
   @Override
   protected Schema createSchema(@Nonnull SchemaContext context) {
      return new IntegerSchema();
   }

   @Nonnull
   @Override
   protected Schema createSchema(@Nonnull SchemaContext context, @Nullable Integer def) {
      Schema schema = new IntegerSchema();
      if (def != null) {
         // The default goes through encode with a fresh ExtraInfo, so it appears as int32 just as
         // written values do.
         schema.setDefault(this.encode(def, new ExtraInfo()));
      }

      return schema;
   }
}
