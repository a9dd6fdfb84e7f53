/*
 * Converts UUIDs to and from their text form in a BSON string. Decoding first goes through
 * Codec.STRING, so non-strings fail with that codec's message, and then checks the text against
 * the pattern before UUID.fromString parses it. The schema exposes the same pattern, so editors
 * and decode apply one rule.
 */
package com.hypixel.hytale.codec.codecs.simple;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.PrimitiveCodec;
import com.hypixel.hytale.codec.exception.CodecException;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.codec.schema.config.StringSchema;

import java.util.UUID;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * UUIDs written as their standard 36-character text.
 */
public class UUIDStringCodec implements Codec<UUID>, PrimitiveCodec {
   /**
    * Only the 8-4-4-4-12 layout of hex digits matches, in either letter case.
    */
   private static final Pattern PATTERN = Pattern.compile("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");

   @Nonnull
   @Override
   public UUID decode(@Nonnull BsonValue bsonValue, @Nonnull ExtraInfo extraInfo) {
      String text = Codec.STRING.decode(bsonValue, extraInfo);
      // Only text in the strict layout reaches UUID.fromString, so the accepted input is fixed by
      // this pattern.
      if (!PATTERN.matcher(text).matches()) {
         throw new CodecException("Expected a UUID but found '" + text + "'");
      }

      return UUID.fromString(text);
   }

   @Nonnull
   @Override
   public BsonValue encode(@Nonnull UUID value, @Nonnull ExtraInfo extraInfo) {
      // UUID.toString writes lowercase hex, so "ABCDEF01-…" text that was decoded is written back
      // in lowercase.
      return new BsonString(value.toString());
   }

   @Nonnull
   @Override
   public Schema toSchema(@Nonnull SchemaContext context) {
      StringSchema schema = new StringSchema();
      // The same Pattern object is used, so the schema and decode cannot disagree.
      schema.setPattern(PATTERN);
      return schema;
   }
}
