/*
 * Converts byte arrays to and from BSON binary values; any other BSON type fails to decode.
 */
package com.hypixel.hytale.codec.codecs.array;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.exception.CodecException;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.ArraySchema;
import com.hypixel.hytale.codec.schema.config.IntegerSchema;
import com.hypixel.hytale.codec.schema.config.Schema;

import javax.annotation.Nonnull;

import org.bson.BsonBinary;
import org.bson.BsonValue;

/**
 * Byte arrays, stored as BSON binary.
 */
public class ByteArrayCodec implements Codec<byte[]> {
   @Nonnull
   @Override
   public byte[] decode(@Nonnull BsonValue bsonValue, @Nonnull ExtraInfo extraInfo) {
      if (!bsonValue.isBinary()) {
         throw new CodecException("Expected binary data but found " + bsonValue.getBsonType());
      }

      // The bytes come straight from the binary value's data, with no per-element conversion or
      // index key as in the other array codecs.
      return bsonValue.asBinary().getData();
   }

   @Nonnull
   @Override
   public BsonValue encode(@Nonnull byte[] value, @Nonnull ExtraInfo extraInfo) {
      return new BsonBinary(value);
   }

   @Nonnull
   @Override
   public Schema toSchema(@Nonnull SchemaContext context) {
      // The schema describes the value as an array of integers.
      return new ArraySchema(new IntegerSchema());
   }
}
