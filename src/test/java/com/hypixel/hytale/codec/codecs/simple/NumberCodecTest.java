/*
 * Checks number codecs at two levels. The first is the JSON schema they emit: a unit format such
 * as seconds becomes a hytale.uiEditorComponent block, and a codec with no format yields a bare
 * type. The second is decoding and encoding, where integral codecs refuse values that would lose
 * information and FLOAT encodes to a short decimal.
 */
package com.hypixel.hytale.codec.codecs.simple;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.exception.CodecException;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.Schema;

import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonInt64;
import org.junit.jupiter.api.Test;

class NumberCodecTest {
   @Test
   void formatIsCopiedIntoEverySchemaAndWrittenUnderHytale() {
      SchemaContext context = new SchemaContext();
      Schema first = Codec.Units.SECONDS_INTEGER.toSchema(context);
      // This overload adds a default of 5. The two schemas must not share one editor component
      // object, so changing one cannot alter the other.
      Schema second = Codec.Units.SECONDS_INTEGER.toSchema(context, 5);
      assertNotSame(first.getHytale().getUiEditorComponent(), second.getHytale().getUiEditorComponent());
      assertEquals(
         BsonDocument.parse(
            "{\"type\": \"integer\", \"default\": 5,"
               + " \"hytale\": {\"uiEditorComponent\": {\"component\": \"FormattedNumber\", \"step\": 1.0, \"suffix\": \"s\", \"maxDecimalPlaces\": 0}}}"
         ),
         second.toBson()
      );
      // Without a format the schema is returned as built.
      assertEquals(BsonDocument.parse("{\"type\": \"number\"}"), Codec.DOUBLE.toSchema(context).toBson());
   }

   @Test
   void integralCodecsRejectFractionsAndOverflowWhileFloatsKeepShortDecimals() {
      ExtraInfo extraInfo = new ExtraInfo();
      // A BsonDouble with no fractional part is accepted for INTEGER. 3.5 and 2^40, which exceeds
      // the int range, both throw.
      assertEquals(3, Codec.INTEGER.decode(new BsonDouble(3.0), extraInfo));
      assertThrows(CodecException.class, () -> Codec.INTEGER.decode(new BsonDouble(3.5), extraInfo));
      assertThrows(CodecException.class, () -> Codec.INTEGER.decode(new BsonInt64(1L << 40), extraInfo));
      // LONG accepts the same 2^40 that INTEGER refuses.
      assertEquals(1L << 40, Codec.LONG.decode(new BsonInt64(1L << 40), extraInfo));
      // Widening 0.8F straight to double gives 0.800000011920929, so the expected BsonDouble(0.8)
      // shows that FLOAT encodes the short decimal form.
      assertEquals(new BsonDouble(0.8), Codec.FLOAT.encode(0.8F, extraInfo));
   }
}
