/*
 * Converts between object arrays and BSON arrays or raw JSON, handing each element to the element
 * codec and building the result with arrayConstructor. Each element is decoded under its index
 * key, so a failing element is reported by position. Null elements are kept in place in both
 * directions.
 */
package com.hypixel.hytale.codec.codecs.array;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.exception.CodecException;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.ArraySchema;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.codec.util.RawJsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

import javax.annotation.Nonnull;

import org.bson.BsonArray;
import org.bson.BsonNull;
import org.bson.BsonValue;

/**
 * Arrays of objects, each element through the element codec; a JSON null element stays null.
 */
public class ArrayCodec<T> implements Codec<T[]> {
   @Nonnull
   private final Codec<T> codec;
   @Nonnull
   private final IntFunction<T[]> arrayConstructor;

   public ArrayCodec(@Nonnull Codec<T> codec, @Nonnull IntFunction<T[]> arrayConstructor) {
      this.codec = codec;
      this.arrayConstructor = arrayConstructor;
   }

   @Nonnull
   public Codec<T> getChildCodec() {
      return this.codec;
   }

   @Nonnull
   @Override
   public T[] decode(@Nonnull BsonValue bsonValue, @Nonnull ExtraInfo extraInfo) {
      if (!bsonValue.isArray()) {
         throw new CodecException("Expected an array but found " + bsonValue.getBsonType());
      }

      BsonArray array = bsonValue.asArray();
      // BSON gives the size up front, so the result array is made once at that length.
      T[] values = this.arrayConstructor.apply(array.size());

      for (int i = 0; i < values.length; i++) {
         BsonValue element = array.get(i);
         extraInfo.pushIntKey(i);

         try {
            // A null element skips the element codec and leaves that slot null.
            values[i] = Codec.isNullBsonValue(element) ? null : this.codec.decode(element, extraInfo);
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
   public T[] decodeJson(@Nonnull RawJsonReader reader, @Nonnull ExtraInfo extraInfo) throws IOException {
      reader.expect('[');
      reader.consumeWhiteSpace();
      // The element count is unknown while reading JSON, so values gather in a list and are copied
      // into an array at the end.
      List<T> values = new ArrayList<>();
      // An empty [] returns an array of length 0.
      if (!reader.tryConsume(']')) {
         do {
            reader.consumeWhiteSpace();
            // The list size is the index the element is about to take, e.g. 0 for the first
            // element.
            extraInfo.pushIntKey(values.size());

            try {
               values.add(reader.tryConsumeNull() ? null : this.codec.decodeJson(reader, extraInfo));
            } catch (RuntimeException e) {
               throw CodecException.locate(extraInfo, e);
            } finally {
               extraInfo.popKey();
            }

            reader.consumeWhiteSpace();
         } while (reader.tryConsume(','));

         // Once no comma follows, the next character must be the closing bracket or expect fails.
         reader.expect(']');
      }

      return values.toArray(this.arrayConstructor.apply(values.size()));
   }

   @Nonnull
   @Override
   public BsonValue encode(@Nonnull T[] values, @Nonnull ExtraInfo extraInfo) {
      BsonArray array = new BsonArray(values.length);

      for (T value : values) {
         // Null slots become BSON null so positions survive a round trip.
         array.add(value == null ? BsonNull.VALUE : this.codec.encode(value, extraInfo));
      }

      return array;
   }

   @Nonnull
   @Override
   public Schema toSchema(@Nonnull SchemaContext context) {
      return new ArraySchema(context.refDefinition(this.codec));
   }
}
