/*
 * Converts an Int3ObjectOpenHashMap to and from a BSON array of entry documents, handing each
 * value to the codec given at construction. Decoding walks the array in order and keeps the
 * ExtraInfo key path in step with its position: array index, then X, Y, Z or Value. Any failure is
 * rethrown through CodecException.locate while that path is current. Encoding and the schema
 * describe the same four-field entry.
 */
package com.hypixel.hytale.math.codec;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.exception.CodecException;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.ArraySchema;
import com.hypixel.hytale.codec.schema.config.IntegerSchema;
import com.hypixel.hytale.codec.schema.config.ObjectSchema;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.math.data.Int3ObjectOpenHashMap;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonValue;

/**
 * Maps keyed by three int coordinates, written as an array of {@code {"X", "Y", "Z", "Value"}}
 * entries.
 */
public class Int3ObjectMapCodec<V> implements Codec<Int3ObjectOpenHashMap<V>> {
   @Nonnull
   private final Codec<V> valueCodec;

   public Int3ObjectMapCodec(@Nonnull Codec<V> valueCodec) {
      this.valueCodec = valueCodec;
   }

   @Nonnull
   @Override
   public Int3ObjectOpenHashMap<V> decode(@Nonnull BsonValue bsonValue, @Nonnull ExtraInfo extraInfo) {
      // A non-array input fails before any key is pushed, so the error is reported at the map
      // itself.
      if (!bsonValue.isArray()) {
         throw new CodecException("Expected an array but found " + bsonValue.getBsonType());
      }

      BsonArray array = bsonValue.asArray();
      Int3ObjectOpenHashMap<V> map = new Int3ObjectOpenHashMap<>();

      for (int i = 0; i < array.size(); i++) {
         // The index is pushed before the type check so that a non-document element is reported at
         // its own position. The finally pops it on every path.
         extraInfo.pushIntKey(i);

         try {
            if (!array.get(i).isDocument()) {
               throw new CodecException("Expected an object but found " + array.get(i).getBsonType());
            }

            BsonDocument entry = array.get(i).asDocument();
            // Java evaluates arguments left to right, so X, Y and Z are read before Value, and the
            // first missing or bad field stops the entry. A repeated coordinate triple overwrites
            // the earlier entry: two entries at (0,0,0) holding a and then b decode to one entry
            // holding b.
            map.put(coordinate(entry, "X", extraInfo), coordinate(entry, "Y", extraInfo), coordinate(entry, "Z", extraInfo), this.value(entry, extraInfo));
         } catch (RuntimeException e) {
            throw CodecException.locate(extraInfo, e);
         } finally {
            extraInfo.popKey();
         }
      }

      return map;
   }

   private static int coordinate(@Nonnull BsonDocument entry, @Nonnull String key, @Nonnull ExtraInfo extraInfo) {
      BsonValue value = entry.get(key);
      if (value == null) {
         // Thrown before the key is pushed, so the path points at the entry rather than at the
         // missing field.
         throw new CodecException("Missing " + key);
      }

      extraInfo.pushKey(key);

      try {
         return Codec.INTEGER.decode(value, extraInfo);
      } catch (RuntimeException e) {
         throw CodecException.locate(extraInfo, e);
      } finally {
         extraInfo.popKey();
      }
   }

   @Nonnull
   private V value(@Nonnull BsonDocument entry, @Nonnull ExtraInfo extraInfo) {
      BsonValue value = entry.get("Value");
      // The value is tested with Codec.isNullBsonValue rather than the plain null test used for
      // the coordinates.
      if (Codec.isNullBsonValue(value)) {
         throw new CodecException("Missing Value");
      }

      extraInfo.pushKey("Value");

      try {
         return this.valueCodec.decode(value, extraInfo);
      } catch (RuntimeException e) {
         throw CodecException.locate(extraInfo, e);
      } finally {
         extraInfo.popKey();
      }
   }

   @Nonnull
   @Override
   public BsonValue encode(@Nonnull Int3ObjectOpenHashMap<V> map, @Nonnull ExtraInfo extraInfo) {
      BsonArray array = new BsonArray();
      map.forEach((x, y, z, value) -> {
         // Null values are skipped, so an entry holding null does not survive an encode. Entries
         // come out in the map's iteration order, which is unspecified.
         if (value != null) {
            BsonDocument entry = new BsonDocument();
            entry.put("X", new BsonInt32(x));
            entry.put("Y", new BsonInt32(y));
            entry.put("Z", new BsonInt32(z));
            entry.put("Value", this.valueCodec.encode(value, extraInfo));
            array.add(entry);
         }
      });
      return array;
   }

   @Nonnull
   @Override
   public Schema toSchema(@Nonnull SchemaContext context) {
      ObjectSchema entry = new ObjectSchema();
      Map<String, Schema> properties = new LinkedHashMap<>();
      properties.put("X", new IntegerSchema());
      properties.put("Y", new IntegerSchema());
      properties.put("Z", new IntegerSchema());
      properties.put("Value", context.refDefinition(this.valueCodec));
      entry.setProperties(properties);
      // Matches decode, which rejects an entry lacking any of the four.
      entry.setRequired("X", "Y", "Z", "Value");
      return new ArraySchema(entry);
   }
}
