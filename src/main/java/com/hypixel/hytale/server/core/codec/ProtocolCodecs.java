/*
 * Holds BSON codecs for protocol types that assets contain. One is written by hand and turns a
 * Color into "#RRGGBB" text and back. The other is an enum codec for map marker icon sizes.
 */
package com.hypixel.hytale.server.core.codec;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.codecs.EnumCodec;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.protocol.Color;
import com.hypixel.hytale.protocol.packets.worldmap.MapMarkerIconSize;

import javax.annotation.Nonnull;

import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * Codecs for protocol structures that assets hold.
 */
public final class ProtocolCodecs {
   /**
    * A color as the string {@code "#RRGGBB"}.
    */
   public static final Codec<Color> COLOR = new Codec<>() {
      @Nonnull
      @Override
      public Color decode(@Nonnull BsonValue bsonValue, @Nonnull ExtraInfo extraInfo) {
         String text = bsonValue.asString().getValue();
         // The # is optional and hex digits may be either case; "#FF8000" parses to 0xFF8000.
         // Non-hex text makes parseInt throw NumberFormatException, and a non-string BSON value
         // fails in asString.
         int rgb = Integer.parseInt(text.startsWith("#") ? text.substring(1) : text, 16);
         // Each shift moves one channel into the low eight bits, which the byte cast keeps:
         // 0xFF8000 gives red 255 (stored as byte -1), green 128 and blue 0.
         return new Color((byte)(rgb >> 16), (byte)(rgb >> 8), (byte)rgb);
      }

      @Nonnull
      @Override
      public BsonValue encode(@Nonnull Color value, @Nonnull ExtraInfo extraInfo) {
         // Masking turns the signed bytes back into 0 to 255, and %02X writes upper-case digits,
         // so decoding "#ff8000" and encoding again gives "#FF8000".
         return new BsonString(String.format("#%02X%02X%02X", value.red & 0xFF, value.green & 0xFF, value.blue & 0xFF));
      }

      @Nonnull
      @Override
      public Schema toSchema(@Nonnull SchemaContext context) {
         // The schema describes a plain string; the # and hex form is not expressed in it.
         return Codec.STRING.toSchema(context);
      }
   };

   public static final EnumCodec<MapMarkerIconSize> MAP_MARKER_ICON_SIZE_CODEC = new EnumCodec<>(MapMarkerIconSize.class);

   private ProtocolCodecs() {
   }
}
