/*
 * Decodes BSON numbers into Long through IntegralValues with the full long range, and always
 * encodes as BSON int64. The schema hooks produce an integer schema, optionally with the default
 * encoded the same way.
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

import org.bson.BsonInt64;
import org.bson.BsonValue;

/**
 * Long values; a whole double such as 3.0 is accepted, a fraction fails.
 */
public class LongCodec extends NumberCodec<Long> {
   public LongCodec() {
   }

   public LongCodec(@Nonnull UIEditor.FormattedNumber format) {
      super(format);
   }

   @Nonnull
   @Override
   public Long decode(@Nonnull BsonValue bsonValue, @Nonnull ExtraInfo extraInfo) {
      if (!bsonValue.isNumber()) {
         throw new CodecException("Expected a number but found " + bsonValue.getBsonType());
      }

      // With the full long range as bounds the range check cannot fail, so only the whole-number
      // rule and the double-range test in toLong apply. For example, 1e19 fails as a double beyond
      // the long range.
      return IntegralValues.toLong(bsonValue, Long.MIN_VALUE, Long.MAX_VALUE);
   }

   @Nonnull
   @Override
   public BsonValue encode(@Nonnull Long value, @Nonnull ExtraInfo extraInfo) {
      // Even small values are written as int64, for example 5, so the BSON type does not depend on
      // the magnitude.
      return new BsonInt64(value);
   }

   @Nonnull
   @Override
   protected Schema createSchema(@Nonnull SchemaContext context) {
      return new IntegerSchema();
   }

   @Nonnull
   @Override
   protected Schema createSchema(@Nonnull SchemaContext context, @Nullable Long def) {
      Schema schema = new IntegerSchema();
      if (def != null) {
         // The default is encoded as int64 with a fresh ExtraInfo, matching written values.
         schema.setDefault(this.encode(def, new ExtraInfo()));
      }

      return schema;
   }
}
