/*
 * Converts maps from keys to primitive floats to BSON documents and back. Each field name is
 * wrapped in a BsonString and passed to the key codec to build the key, and each value goes
 * through Codec.FLOAT, so any BSON number is accepted and narrowed to a float. Encoding runs the
 * same path in reverse and needs the key codec to produce a BSON string, since its output is read
 * with asString. The schema describes only the values; field names are left unconstrained.
 */
package com.hypixel.hytale.codec.codecs.map;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.exception.CodecException;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.ObjectSchema;
import com.hypixel.hytale.codec.schema.config.Schema;

import it.unimi.dsi.fastutil.objects.Object2FloatMap;
import it.unimi.dsi.fastutil.objects.Object2FloatMaps;

import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * Maps from keys to primitive floats, written as JSON objects. The key codec must write keys as
 * strings (such as {@code Codec.STRING} or an {@code EnumCodec}).
 */
public class Object2FloatMapCodec<K> implements Codec<Object2FloatMap<K>> {
   @Nonnull
   private final Codec<K> keyCodec;
   @Nonnull
   private final Supplier<? extends Object2FloatMap<K>> supplier;
   private final boolean unmodifiable;

   /**
    * With unmodifiable set, decoded maps are wrapped so they cannot be changed.
    */
   public Object2FloatMapCodec(@Nonnull Codec<K> keyCodec, @Nonnull Supplier<? extends Object2FloatMap<K>> supplier, boolean unmodifiable) {
      this.keyCodec = keyCodec;
      this.supplier = supplier;
      this.unmodifiable = unmodifiable;
   }

   @Nonnull
   @Override
   public Object2FloatMap<K> decode(@Nonnull BsonValue bsonValue, @Nonnull ExtraInfo extraInfo) {
      if (!bsonValue.isDocument()) {
         throw new CodecException("Expected an object but found " + bsonValue.getBsonType());
      }

      Object2FloatMap<K> map = this.supplier.get();

      for (Map.Entry<String, BsonValue> entry : bsonValue.asDocument().entrySet()) {
         extraInfo.pushKey(entry.getKey());

         try {
            // The key codec sees the field name as a BSON string, the same shape a string value
            // would have; a key codec that rejects strings fails on every entry.
            K key = this.keyCodec.decode(new BsonString(entry.getKey()), extraInfo);
            // Unlike MapCodec there is no null case: a BSON null value is handed to Codec.FLOAT
            // like any other value. If two field names decode to equal keys, the later entry
            // replaces the earlier one.
            map.put(key, Codec.FLOAT.decode(entry.getValue(), extraInfo).floatValue());
         } catch (RuntimeException e) {
            throw CodecException.locate(extraInfo, e);
         } finally {
            extraInfo.popKey();
         }
      }

      // The fastutil wrapper is a read-only view over the same map, not a copy.
      return this.unmodifiable ? Object2FloatMaps.unmodifiable(map) : map;
   }

   @Nonnull
   @Override
   public BsonValue encode(@Nonnull Object2FloatMap<K> map, @Nonnull ExtraInfo extraInfo) {
      BsonDocument document = new BsonDocument();

      for (Object2FloatMap.Entry<K> entry : map.object2FloatEntrySet()) {
         // asString throws BsonInvalidOperationException when the key codec writes anything other
         // than a string, such as a number, so such key codecs work for decoding only.
         String key = this.keyCodec.encode(entry.getKey(), extraInfo).asString().getValue();
         // The primitive float is boxed to call Codec.FLOAT, which writes it in its shortest
         // decimal form.
         document.put(key, Codec.FLOAT.encode(entry.getFloatValue(), extraInfo));
      }

      return document;
   }

   @Nonnull
   @Override
   public Schema toSchema(@Nonnull SchemaContext context) {
      ObjectSchema schema = new ObjectSchema();
      // The float schema is embedded directly in the object schema rather than referenced as a
      // definition.
      schema.setAdditionalProperties(Codec.FLOAT.toSchema(context));
      return schema;
   }
}
