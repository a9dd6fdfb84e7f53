/*
 * Converts between string-keyed maps and BSON documents, with one document field per map entry and
 * each value passed to the value codec. Decoding fills a fresh map from the supplier and pushes
 * each field name onto the key path of ExtraInfo, so a failing value is reported at its location.
 * A BSON null becomes a null map value, and a null map value is written as BSON null, so null
 * entries survive a round trip. The schema is an object whose every property refers to the value
 * codec's definition.
 */
package com.hypixel.hytale.codec.codecs.map;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.exception.CodecException;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.ObjectSchema;
import com.hypixel.hytale.codec.schema.config.Schema;

import java.util.Collections;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import org.bson.BsonDocument;
import org.bson.BsonNull;
import org.bson.BsonValue;

/**
 * String-keyed maps written as JSON objects, each value through the value codec.
 */
public class MapCodec<V, M extends Map<String, V>> implements Codec<Map<String, V>> {
   @Nonnull
   private final Codec<V> valueCodec;
   @Nonnull
   private final Supplier<M> supplier;
   private final boolean unmodifiable;

   public MapCodec(@Nonnull Codec<V> valueCodec, @Nonnull Supplier<M> supplier) {
      // Decoded maps stay modifiable with this constructor.
      this(valueCodec, supplier, false);
   }

   /**
    * With unmodifiable set, decoded maps are wrapped so they cannot be changed.
    */
   public MapCodec(@Nonnull Codec<V> valueCodec, @Nonnull Supplier<M> supplier, boolean unmodifiable) {
      this.valueCodec = valueCodec;
      this.supplier = supplier;
      this.unmodifiable = unmodifiable;
   }

   @Nonnull
   @Override
   public Map<String, V> decode(@Nonnull BsonValue bsonValue, @Nonnull ExtraInfo extraInfo) {
      if (!bsonValue.isDocument()) {
         throw new CodecException("Expected an object but found " + bsonValue.getBsonType());
      }

      // Each call gets a new map from the supplier, so the entry order of the result follows that
      // map type; a LinkedHashMap, for example, keeps the document's field order.
      M map = this.supplier.get();

      for (Map.Entry<String, BsonValue> entry : bsonValue.asDocument().entrySet()) {
         // The pop in the finally block runs on success and failure alike, so the key stack is
         // balanced again before the next field; without it, later failures would be reported
         // under stale keys.
         extraInfo.pushKey(entry.getKey());

         try {
            // Values that Codec.isNullBsonValue accepts are stored as null and never reach the
            // value codec; a repeated key would replace the earlier value through put.
            map.put(entry.getKey(), Codec.isNullBsonValue(entry.getValue()) ? null : this.valueCodec.decode(entry.getValue(), extraInfo));
         } catch (RuntimeException e) {
            // locate runs inside the catch, before the finally pops the key, so the path it reads
            // still ends with this field name.
            throw CodecException.locate(extraInfo, e);
         } finally {
            extraInfo.popKey();
         }
      }

      // The wrapper is a read-only view over the same map, not a copy.
      return this.unmodifiable ? Collections.unmodifiableMap(map) : map;
   }

   @Nonnull
   @Override
   public BsonValue encode(@Nonnull Map<String, V> map, @Nonnull ExtraInfo extraInfo) {
      BsonDocument document = new BsonDocument();

      for (Map.Entry<String, V> entry : map.entrySet()) {
         V value = entry.getValue();
         // Null values bypass the value codec and are written as BSON null, which decode turns
         // back into null.
         document.put(entry.getKey(), value == null ? BsonNull.VALUE : this.valueCodec.encode(value, extraInfo));
      }

      return document;
   }

   @Nonnull
   @Override
   public Schema toSchema(@Nonnull SchemaContext context) {
      ObjectSchema schema = new ObjectSchema();
      // Any property name is allowed, and each value must match the referenced value-codec
      // definition.
      schema.setAdditionalProperties(context.refDefinition(this.valueCodec));
      return schema;
   }
}
