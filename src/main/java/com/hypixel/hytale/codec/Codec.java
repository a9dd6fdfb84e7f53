/*
 * Defines the codec contract. A codec decodes from and encodes to a BsonValue, with an ExtraInfo
 * that carries the key path and validation state, and it describes its type as a schema. Reading
 * JSON text by default parses one BSON value and decodes it, so every codec can read JSON, and
 * codecs that read the text directly override this. Shared instances of the common scalar and
 * array codecs live on the interface.
 */
package com.hypixel.hytale.codec;

import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.codec.codecs.array.ByteArrayCodec;
import com.hypixel.hytale.codec.codecs.array.DoubleArrayCodec;
import com.hypixel.hytale.codec.codecs.array.FloatArrayCodec;
import com.hypixel.hytale.codec.codecs.array.IntArrayCodec;
import com.hypixel.hytale.codec.codecs.array.LongArrayCodec;
import com.hypixel.hytale.codec.codecs.simple.BooleanCodec;
import com.hypixel.hytale.codec.codecs.simple.DoubleCodec;
import com.hypixel.hytale.codec.codecs.simple.FloatCodec;
import com.hypixel.hytale.codec.codecs.simple.IntegerCodec;
import com.hypixel.hytale.codec.codecs.simple.LongCodec;
import com.hypixel.hytale.codec.codecs.simple.StringCodec;
import com.hypixel.hytale.codec.codecs.simple.UUIDStringCodec;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.codec.schema.metadata.ui.UIEditor;
import com.hypixel.hytale.codec.util.RawJsonReader;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonValue;

/**
 * Converts values of one type to and from the BSON value tree, reads them from raw JSON text and
 * describes them as a JSON schema.
 */
public interface Codec<T> extends RawJsonCodec<T> {
   StringCodec STRING = new StringCodec();
   BooleanCodec BOOLEAN = new BooleanCodec();
   IntegerCodec INTEGER = new IntegerCodec();
   LongCodec LONG = new LongCodec();
   FloatCodec FLOAT = new FloatCodec();
   DoubleCodec DOUBLE = new DoubleCodec();
   UUIDStringCodec UUID_STRING = new UUIDStringCodec();
   ArrayCodec<String> STRING_ARRAY = new ArrayCodec<>(STRING, String[]::new);
   IntArrayCodec INT_ARRAY = new IntArrayCodec();
   LongArrayCodec LONG_ARRAY = new LongArrayCodec();
   FloatArrayCodec FLOAT_ARRAY = new FloatArrayCodec();
   DoubleArrayCodec DOUBLE_ARRAY = new DoubleArrayCodec();
   ByteArrayCodec BYTE_ARRAY = new ByteArrayCodec();

   /**
    * The result may be null, so callers must handle it. A codec may throw a runtime exception on
    * bad input; BuilderCodec.readVersion, for example, catches such exceptions to add the key
    * path.
    */
   @Nullable
   T decode(@Nonnull BsonValue bsonValue, @Nonnull ExtraInfo extraInfo);

   /**
    * Never returns null; BuilderCodec leaves a field out of the document only when that field's
    * own encoding is null.
    */
   @Nonnull
   BsonValue encode(@Nonnull T value, @Nonnull ExtraInfo extraInfo);

   /**
    * Callers describing a value with a known default use the two-argument form, which falls back
    * to this one.
    */
   @Nonnull
   Schema toSchema(@Nonnull SchemaContext context);

   /**
    * The schema with the given default value; codecs that cannot describe a default ignore it.
    */
   @Nonnull
   default Schema toSchema(@Nonnull SchemaContext context, @Nullable T def) {
      return this.toSchema(context);
   }

   /**
    * Reads one JSON value into the BSON tree and decodes it; codecs that can read the text
    * directly override this.
    */
   @Nullable
   @Override
   default T decodeJson(@Nonnull RawJsonReader reader, @Nonnull ExtraInfo extraInfo) throws IOException {
      // Builds the complete BSON tree of the value before decoding it, so a large nested value is
      // fully held in memory at once.
      return this.decode(reader.readBsonValue(), extraInfo);
   }

   /**
    * True for a missing value and for an explicit BSON null.
    */
   static boolean isNullBsonValue(@Nullable BsonValue value) {
      // Lets callers treat a missing key and an explicit null the same way.
      return value == null || value.isNull();
   }

   /**
    * Number codecs whose schema shows the unit as a suffix in the editor.
    */
   final class Units {
      /**
       * The unit suffix only changes how the editor shows the number; the stored value stays a
       * plain number.
       */
      public static final DoubleCodec DEGREES = new DoubleCodec(new UIEditor.FormattedNumber(null, "\u00b0", null));
      public static final IntegerCodec SECONDS_INTEGER = new IntegerCodec(new UIEditor.FormattedNumber(1.0, "s", 0));
      public static final FloatCodec SECONDS_FLOAT = new FloatCodec(new UIEditor.FormattedNumber(null, "s", null));
      public static final FloatCodec MILLISECONDS_FLOAT = new FloatCodec(new UIEditor.FormattedNumber(null, "ms", null));

      /**
       * Private: Units only holds constants and is never instantiated.
       */
      private Units() {
      }
   }
}
