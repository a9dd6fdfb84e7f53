/*
 * Converts float arrays to and from BSON arrays, passing each element through Codec.FLOAT and
 * reporting failures under the element's index.
 */
package com.hypixel.hytale.codec.codecs.array;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.exception.CodecException;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.ArraySchema;
import com.hypixel.hytale.codec.schema.config.Schema;

import javax.annotation.Nonnull;

import org.bson.BsonArray;
import org.bson.BsonValue;

/**
 * Arrays of float, each element read like Codec.FLOAT.
 */
public class FloatArrayCodec implements Codec<float[]> {
   @Nonnull
   @Override
   public float[] decode(@Nonnull BsonValue bsonValue, @Nonnull ExtraInfo extraInfo) {
      if (!bsonValue.isArray()) {
         throw new CodecException("Expected an array but found " + bsonValue.getBsonType());
      }

      BsonArray array = bsonValue.asArray();
      // Sized from the BSON array, so the loop writes every slot.
      float[] values = new float[array.size()];

      for (int i = 0; i < values.length; i++) {
         extraInfo.pushIntKey(i);

         try {
            // There is no null check here; every element, a BSON null included, goes to
            // Codec.FLOAT.
            values[i] = Codec.FLOAT.decode(array.get(i), extraInfo);
         } catch (RuntimeException e) {
            throw CodecException.locate(extraInfo, e);
         } finally {
            extraInfo.popKey();
         }
      }

      return values;
   }

   @Nonnull
   @Override
   public BsonValue encode(@Nonnull float[] values, @Nonnull ExtraInfo extraInfo) {
      BsonArray array = new BsonArray(values.length);

      for (float value : values) {
         // Elements are added in order, so indices match the source array.
         array.add(Codec.FLOAT.encode(value, extraInfo));
      }

      return array;
   }

   @Nonnull
   @Override
   public Schema toSchema(@Nonnull SchemaContext context) {
      // The element schema is Codec.FLOAT's own, inline rather than by reference.
      return new ArraySchema(Codec.FLOAT.toSchema(context));
   }
}
