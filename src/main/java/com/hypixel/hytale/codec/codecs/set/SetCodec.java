/*
 * Converts sets to BSON arrays and back, with each element passed to the element codec. Decoding
 * adds elements to a fresh set from the supplier and pushes each array index onto the key path of
 * ExtraInfo, so a failure names the position, for example 'Tags[2]'. The schema is an array of the
 * element codec's definition with uniqueItems set.
 */
package com.hypixel.hytale.codec.codecs.set;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.exception.CodecException;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.ArraySchema;
import com.hypixel.hytale.codec.schema.config.Schema;

import java.util.Collections;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import org.bson.BsonArray;
import org.bson.BsonValue;

/**
 * Sets written as JSON arrays of unique items.
 */
public class SetCodec<V, S extends Set<V>> implements Codec<Set<V>> {
   @Nonnull
   private final Codec<V> codec;
   @Nonnull
   private final Supplier<S> supplier;
   private final boolean unmodifiable;

   /**
    * With unmodifiable set, decoded sets are wrapped so they cannot be changed.
    */
   public SetCodec(@Nonnull Codec<V> codec, @Nonnull Supplier<S> supplier, boolean unmodifiable) {
      this.codec = codec;
      this.supplier = supplier;
      this.unmodifiable = unmodifiable;
   }

   @Nonnull
   @Override
   public Set<V> decode(@Nonnull BsonValue bsonValue, @Nonnull ExtraInfo extraInfo) {
      if (!bsonValue.isArray()) {
         throw new CodecException("Expected an array but found " + bsonValue.getBsonType());
      }

      BsonArray array = bsonValue.asArray();
      S set = this.supplier.get();

      for (int i = 0; i < array.size(); i++) {
         // The index is pushed rather than the value, so the error path counts positions in the
         // array as written.
         extraInfo.pushIntKey(i);

         try {
            // Duplicates collapse without error because Set.add ignores equal elements; for
            // example, [a, a, b] decodes to a set of two. Nulls are not special-cased and reach
            // the element codec.
            set.add(this.codec.decode(array.get(i), extraInfo));
         } catch (RuntimeException e) {
            throw CodecException.locate(extraInfo, e);
         } finally {
            extraInfo.popKey();
         }
      }

      // The wrapper is a read-only view over the same set, not a copy.
      return this.unmodifiable ? Collections.unmodifiableSet(set) : set;
   }

   @Nonnull
   @Override
   public BsonValue encode(@Nonnull Set<V> set, @Nonnull ExtraInfo extraInfo) {
      // The set's size is only a capacity hint; the array starts empty.
      BsonArray array = new BsonArray(set.size());

      for (V value : set) {
         // Elements are written in the set's iteration order, which depends on the set type given
         // to encode.
         array.add(this.codec.encode(value, extraInfo));
      }

      return array;
   }

   @Nonnull
   @Override
   public Schema toSchema(@Nonnull SchemaContext context) {
      ArraySchema schema = new ArraySchema(context.refDefinition(this.codec));
      // uniqueItems mirrors the collapsing of duplicates when decoding, so schema tools flag
      // repeated items that would otherwise be dropped silently.
      schema.setUniqueItems(true);
      return schema;
   }
}
