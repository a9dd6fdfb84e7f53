/*
 * Converts enum-keyed maps to and from BSON documents. Each document key is decoded through an
 * EnumCodec in its default CAMEL_CASE style, so both a constant's own name and its styled name are
 * accepted, while encode always writes the styled name. Values go through the value codec; null
 * values are kept on decode and dropped on encode.
 */
package com.hypixel.hytale.codec.codecs.map;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.codecs.EnumCodec;
import com.hypixel.hytale.codec.exception.CodecException;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.ObjectSchema;
import com.hypixel.hytale.codec.schema.config.Schema;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * Enum-keyed maps written as JSON objects whose keys are the enum names as {@link EnumCodec}
 * writes them.
 */
public class EnumMapCodec<K extends Enum<K>, V> implements Codec<Map<K, V>> {
   @Nonnull
   private final Class<K> enumClass;
   @Nonnull
   private final EnumCodec<K> keyCodec;
   @Nonnull
   private final Codec<V> valueCodec;

   public EnumMapCodec(@Nonnull Class<K> enumClass, @Nonnull Codec<V> valueCodec) {
      this.enumClass = enumClass;
      this.keyCodec = new EnumCodec<>(enumClass);
      this.valueCodec = valueCodec;
   }

   @Nonnull
   @Override
   public Map<K, V> decode(@Nonnull BsonValue bsonValue, @Nonnull ExtraInfo extraInfo) {
      if (!bsonValue.isDocument()) {
         throw new CodecException("Expected an object but found " + bsonValue.getBsonType());
      }

      // Decoding always yields an EnumMap, whose entries iterate in declaration order.
      EnumMap<K, V> map = new EnumMap<>(this.enumClass);

      for (Map.Entry<String, BsonValue> entry : bsonValue.asDocument().entrySet()) {
         // The raw key is pushed before it is decoded, so an unknown key is reported at that key.
         extraInfo.pushKey(entry.getKey());

         try {
            K key = this.keyCodec.decode(new BsonString(entry.getKey()), extraInfo);
            // If a document holds both names of one constant, e.g. HEAD_ROTATION and HeadRotation,
            // the later entry replaces the earlier one.
            map.put(key, Codec.isNullBsonValue(entry.getValue()) ? null : this.valueCodec.decode(entry.getValue(), extraInfo));
         } catch (RuntimeException e) {
            throw CodecException.locate(extraInfo, e);
         } finally {
            extraInfo.popKey();
         }
      }

      return map;
   }

   @Nonnull
   @Override
   public BsonValue encode(@Nonnull Map<K, V> map, @Nonnull ExtraInfo extraInfo) {
      BsonDocument document = new BsonDocument();

      for (Map.Entry<K, V> entry : map.entrySet()) {
         // Null values are skipped, so a document whose only key maps to null decodes to a map
         // with a null entry but encodes back to an empty document.
         if (entry.getValue() != null) {
            document.put(this.keyCodec.nameOf(entry.getKey()), this.valueCodec.encode(entry.getValue(), extraInfo));
         }
      }

      return document;
   }

   @Nonnull
   @Override
   public Schema toSchema(@Nonnull SchemaContext context) {
      ObjectSchema schema = new ObjectSchema();
      Schema value = context.refDefinition(this.valueCodec);
      Map<String, Schema> properties = new LinkedHashMap<>();

      for (K constant : this.enumClass.getEnumConstants()) {
         properties.put(this.keyCodec.nameOf(constant), value);
      }

      schema.setProperties(properties);
      // Only styled names are listed and every other key is barred, though decode also accepts the
      // constants' own names.
      schema.setNoAdditionalProperties(true);
      return schema;
   }
}
