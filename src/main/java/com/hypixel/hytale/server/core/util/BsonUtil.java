/*
 * Converts BSON documents to and from binary buffers and JSON text through one shared
 * BsonDocumentCodec. It also measures how deeply documents and arrays nest.
 */
package com.hypixel.hytale.server.core.util;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonBinaryReader;
import org.bson.BsonBinaryWriter;
import org.bson.BsonDocument;
import org.bson.BsonValue;
import org.bson.codecs.BsonDocumentCodec;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;
import org.bson.io.BasicOutputBuffer;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

/**
 * Binary and JSON conversions of BSON documents.
 */
public final class BsonUtil {
   private static final BsonDocumentCodec CODEC = new BsonDocumentCodec();
   /**
    * RELAXED output writes numbers as plain JSON numbers rather than typed wrappers, and indent
    * spreads the text over lines for reading.
    */
   private static final JsonWriterSettings JSON_SETTINGS = JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).indent(true).build();

   private BsonUtil() {
   }

   /**
    * Reads one binary document from the buffer's position.
    */
   @Nonnull
   public static BsonDocument readFromBuffer(@Nonnull ByteBuffer buffer) {
      // try-with-resources closes the reader even when decoding throws.
      try (BsonBinaryReader reader = new BsonBinaryReader(buffer)) {
         return CODEC.decode(reader, DecoderContext.builder().build());
      }
   }

   /**
    * Writes the document (an empty one for null) into the emptied buffer and returns its length in bytes.
    */
   public static int encodeInto(@Nullable BsonDocument document, @Nonnull BasicOutputBuffer buffer) {
      // Truncating to 0 lets one buffer be reused across calls, and it makes the returned position
      // exactly this document's length.
      buffer.truncateToPosition(0);
      try (BsonBinaryWriter writer = new BsonBinaryWriter(buffer)) {
         // A null document is encoded as an empty one, which takes 5 bytes.
         CODEC.encode(writer, document == null ? new BsonDocument() : document, EncoderContext.builder().build());
      }

      return buffer.getPosition();
   }

   @Nonnull
   public static String toJson(@Nonnull BsonDocument document) {
      return document.toJson(JSON_SETTINGS);
   }

   /**
    * True when documents and arrays nest deeper than {@code maxDepth} levels; the value itself is level 1.
    */
   public static boolean exceedsJsonDepth(@Nonnull BsonValue value, int maxDepth) {
      // Scalars add no depth, so a scalar passes even with maxDepth 0.
      if (!value.isDocument() && !value.isArray()) {
         return false;
      } else if (maxDepth <= 0) {
         // A document or array reached with no levels left is one level too deep.
         return true;
      } else {
         Iterable<BsonValue> children = value.isDocument() ? value.asDocument().values() : value.asArray();
         for (BsonValue child : children) {
            // Each child gets one level fewer. With maxDepth 2, {a: {b: {}}} checks the inner {}
            // with 0 left and returns true, because it nests three levels.
            if (exceedsJsonDepth(child, maxDepth - 1)) {
               return true;
            }
         }

         return false;
      }
   }
}
