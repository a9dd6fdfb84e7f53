/*
 * Converts Boolean values to and from BSON booleans and accepts no other BSON type. The raw-JSON
 * path reads one complete BSON value and reuses decode, so both entry points apply the same rule
 * and produce the same error text. There are two schema forms: a plain boolean schema, or one that
 * also carries a default.
 */
package com.hypixel.hytale.codec.codecs.simple;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.PrimitiveCodec;
import com.hypixel.hytale.codec.exception.CodecException;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.BooleanSchema;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.codec.util.RawJsonReader;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonBoolean;
import org.bson.BsonValue;

/**
 * Boolean values.
 */
public class BooleanCodec implements Codec<Boolean>, PrimitiveCodec {
   @Nonnull
   @Override
   public Boolean decode(@Nonnull BsonValue bsonValue, @Nonnull ExtraInfo extraInfo) {
      // There is no coercion: a number 1 or a string "true" fails here with the found BSON type in
      // the message.
      if (!bsonValue.isBoolean()) {
         throw new CodecException("Expected a boolean but found " + bsonValue.getBsonType());
      }

      return bsonValue.asBoolean().getValue();
   }

   @Nonnull
   @Override
   public BsonValue encode(@Nonnull Boolean value, @Nonnull ExtraInfo extraInfo) {
      return BsonBoolean.valueOf(value);
   }

   @Nonnull
   @Override
   public Boolean decodeJson(@Nonnull RawJsonReader reader, @Nonnull ExtraInfo extraInfo) throws IOException {
      // The whole value is read before it is checked, so a wrong type is reported with its BSON
      // type name, as decode does.
      return this.decode(reader.readBsonValue(), extraInfo);
   }

   @Nonnull
   @Override
   public Schema toSchema(@Nonnull SchemaContext context) {
      return new BooleanSchema();
   }

   @Nonnull
   @Override
   public Schema toSchema(@Nonnull SchemaContext context, @Nullable Boolean def) {
      Schema schema = new BooleanSchema();
      // A null default gives the same schema as the one-argument form.
      if (def != null) {
         schema.setDefault(BsonBoolean.valueOf(def));
      }

      return schema;
   }
}
