/*
 * Converts Java strings to and from BSON strings and accepts no other BSON type. The raw-JSON path
 * checks the next character for a quote before reading a string, and reads the whole value only to
 * report its type when that check fails. There are two schema forms: a plain string schema, or one
 * that also carries a default.
 */
package com.hypixel.hytale.codec.codecs.simple;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.PrimitiveCodec;
import com.hypixel.hytale.codec.exception.CodecException;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.codec.schema.config.StringSchema;
import com.hypixel.hytale.codec.util.RawJsonReader;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * String values.
 */
public class StringCodec implements Codec<String>, PrimitiveCodec {
   @Nonnull
   @Override
   public String decode(@Nonnull BsonValue bsonValue, @Nonnull ExtraInfo extraInfo) {
      if (!bsonValue.isString()) {
         // No coercion: numbers and booleans are not turned into text.
         throw new CodecException("Expected a string but found " + bsonValue.getBsonType());
      }

      return bsonValue.asString().getValue();
   }

   @Nonnull
   @Override
   public BsonValue encode(@Nonnull String value, @Nonnull ExtraInfo extraInfo) {
      return new BsonString(value);
   }

   @Nonnull
   @Override
   public String decodeJson(@Nonnull RawJsonReader reader, @Nonnull ExtraInfo extraInfo) throws IOException {
      if (reader.peek() != '"') {
         // The mismatched value is read in full only so the message can name its BSON type, which
         // matches the wording of decode.
         throw new CodecException("Expected a string but found " + reader.readBsonValue().getBsonType());
      }

      // The string is read directly, without building a BsonString first.
      return reader.readString();
   }

   @Nonnull
   @Override
   public Schema toSchema(@Nonnull SchemaContext context) {
      return new StringSchema();
   }

   @Nonnull
   @Override
   public Schema toSchema(@Nonnull SchemaContext context, @Nullable String def) {
      Schema schema = new StringSchema();
      if (def != null) {
         // A null default gives the same schema as the one-argument form.
         schema.setDefault(new BsonString(def));
      }

      return schema;
   }
}
