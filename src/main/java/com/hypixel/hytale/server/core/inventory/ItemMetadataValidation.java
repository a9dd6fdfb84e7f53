package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.codec.validation.ValidationResults;
import com.hypixel.hytale.codec.validation.Validator;
import com.hypixel.hytale.server.core.asset.type.item.config.metadata.ItemDisplayMetadata;
import com.hypixel.hytale.server.core.util.BsonUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * Validates item metadata: a key with a registered codec ({@link #registerCodec}) must decode
 * against that codec; keys with no registered codec are not restricted. The client-shape keys use
 * an empty {@link ClientShape} codec that only declares the expected fields, so validation only
 * errors on values those fields cannot decode. Nesting depth is limited to {@link #MAX_JSON_DEPTH}.
 */
public final class ItemMetadataValidation {
   private ItemMetadataValidation() {
   }

   /**
    * requireValid and requireValidKey repeat this limit as literals (64, and 63 for a single
    * value), so changing it here alone does not change either check.
    */
   public static final int MAX_JSON_DEPTH = 64;

   /**
    * This must stay declared above the static block: static initializers run in source order, so
    * registerCodec would otherwise hit a null map.
    */
   private static final Map<String, Codec<?>> CODECS = new ConcurrentHashMap<>();

   static {
      registerCodec(new KeyedCodec<>("Adventure", clientShape(new KeyedCodec<>("Ephemeral", Codec.BOOLEAN))));
      registerCodec(ItemDisplayMetadata.KEYED_CODEC);
      registerCodec(
         new KeyedCodec<>("CapturedEntity", clientShape(new KeyedCodec<>("IconPath", Codec.STRING), new KeyedCodec<>("NpcNameKey", Codec.STRING), new KeyedCodec<>("FullItemIcon", Codec.STRING)))
      );
   }

   public static final Validator<BsonDocument> VALIDATOR = new Validator<BsonDocument>() {
      public void accept(@Nullable BsonDocument metadata, @Nonnull ValidationResults results) {
         if (metadata != null) {
            try {
               ItemMetadataValidation.requireValid(metadata);
            } catch (IllegalArgumentException e) {
               // Failures are recorded in results rather than thrown; null metadata always passes.
               results.fail(e.getMessage());
            }
         }
      }

      // Adds nothing to the schema; the checks happen only in accept.
      public void updateSchema(SchemaContext context, Schema target) {
      }
   };

   public static void registerCodec(@Nonnull KeyedCodec<?> codec) {
      // Only the child codec is kept, keyed by name; registering the same key again replaces the
      // earlier codec.
      CODECS.put(codec.getKey(), codec.getChildCodec());
   }

   public static void requireValid(@Nonnull BsonDocument metadata) {
      if (BsonUtil.exceedsJsonDepth(metadata, 64)) {
         throw new IllegalArgumentException("metadata nests deeper than " + 64 + " levels!");
      } else {
         // This walks the registered keys, not the metadata, so unregistered keys are never
         // decoded, and missing or null values are skipped.
         for (Map.Entry<String, Codec<?>> entry : CODECS.entrySet()) {
            BsonValue value = metadata.get(entry.getKey());
            if (!Codec.isNullBsonValue(value)) {
               requireDecodable(entry.getKey(), entry.getValue(), value);
            }
         }
      }
   }

   static void requireValidKey(@Nonnull String key, @Nonnull BsonValue value) {
      // The value sits one level below the metadata document, so one level less is allowed.
      if (BsonUtil.exceedsJsonDepth(value, 63)) {
         throw new IllegalArgumentException("metadata key " + key + " nests deeper than " + 64 + " levels!");
      } else {
         Codec<?> codec = CODECS.get(key);
         if (codec != null && !Codec.isNullBsonValue(value)) {
            requireDecodable(key, codec, value);
         }
      }
   }

   private static void requireDecodable(@Nonnull String key, @Nonnull Codec<?> codec, @Nonnull BsonValue value) {
      try {
         // The decoded result is discarded; only whether decoding throws matters.
         codec.decode(value, new ExtraInfo());
      } catch (RuntimeException e) {
         // Rewrapping gives callers one exception type to catch, as VALIDATOR does.
         throw new IllegalArgumentException("metadata key " + key + " is not valid: " + e.getMessage(), e);
      }
   }

   /**
    * Shape-of-document codec for a client-data key: declares the given fields and discards their
    * decoded values, so decoding only checks that those fields can be decoded.
    */
   @Nonnull
   private static BuilderCodec<ClientShape> clientShape(@Nonnull KeyedCodec<?>... fields) {
      BuilderCodec.Builder<ClientShape> builder = BuilderCodec.builder(ClientShape.class, ClientShape::new);

      for (KeyedCodec<?> field : fields) {
         appendIgnored(builder, field);
      }

      return builder.build();
   }

   private static <F> void appendIgnored(@Nonnull BuilderCodec.Builder<ClientShape> builder, @Nonnull KeyedCodec<F> field) {
      builder.append(field, (o, v) -> {
      }, o -> null).add();
   }

   private static final class ClientShape {
   }
}
