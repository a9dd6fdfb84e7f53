/*
 * ZoneValueCodecs supplies a package-private integer codec that reads any BSON number and narrows
 * it to an int. It writes the value back as a 32-bit BSON integer and advertises a plain integer
 * schema.
 */
package com.hypixel.hytale.builtin.worldgen.assets.zone;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.IntegerSchema;
import com.hypixel.hytale.codec.schema.config.Schema;

import javax.annotation.Nonnull;

import org.bson.BsonInt32;
import org.bson.BsonValue;

/**
 * Internal codecs for zone values.
 */
final class ZoneValueCodecs {

   /** Decodes any BSON number to an int, truncating fractional values. */
   static final Codec<Integer> TRUNCATING_INTEGER = new ZoneValueCodecs.TruncatingIntegerCodec();

   /**
    * Private so that the holder is never instantiated; it only exposes the static codec.
    */
   private ZoneValueCodecs() {
   }

   private static final class TruncatingIntegerCodec implements Codec<Integer> {

      @Override
      public Integer decode(@Nonnull BsonValue value, ExtraInfo extraInfo) {
         // asNumber throws for non-numeric BSON. For a double, intValue drops the fraction toward
         // zero, so 2.9 becomes 2 and -2.9 becomes -2.
         return value.asNumber().intValue();
      }

      @Override
      @Nonnull
      public BsonValue encode(@Nonnull Integer value, ExtraInfo extraInfo) {
         // Always writes a 32-bit integer, so a source value of 3.7 decodes to 3 and re-encodes as
         // 3.
         return new BsonInt32(value);
      }

      @Override
      @Nonnull
      public Schema toSchema(@Nonnull SchemaContext context) {
         // The schema advertises an integer even though decode also accepts fractional numbers.
         return new IntegerSchema();
      }
   }
}
