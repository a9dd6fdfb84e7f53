/*
 * Lets plugins add their own typed sections to gameplay configs through one process-wide registry
 * of key, class and codec. Decoding reads each key of the Plugin object, decodes it with the
 * registered codec and stores the result under the registered class. Encoding walks the registry
 * and writes back each section the config holds. A key must be registered before a config is
 * decoded, or its section is skipped.
 */
package com.hypixel.hytale.server.core.asset.type.gameplay;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.exception.CodecException;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.ObjectSchema;
import com.hypixel.hytale.codec.schema.config.Schema;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * The plugins' own sections of a gameplay config, under its "Plugin" key: each plugin registers its section's key,
 * class and codec, and reads its decoded section by class. Sections of unregistered keys are skipped as unknown.
 */
public class GameplayPluginConfig {
   /**
    * Shared by every config, and a second register call with the same key replaces the first.
    */
   private static final Map<String, GameplayPluginConfig.Section<?>> SECTIONS = new ConcurrentHashMap<>();
   public static final Codec<GameplayPluginConfig> CODEC = new Codec<>() {
      @Nonnull
      @Override
      public GameplayPluginConfig decode(@Nonnull BsonValue bsonValue, @Nonnull ExtraInfo extraInfo) {
         // Anything other than an object, such as a string or an array, makes the whole Plugin key
         // fail to decode.
         if (!bsonValue.isDocument()) {
            throw new CodecException("Expected an object but found " + bsonValue.getBsonType());
         }

         GameplayPluginConfig config = new GameplayPluginConfig();
         for (Map.Entry<String, BsonValue> entry : bsonValue.asDocument().entrySet()) {
            GameplayPluginConfig.Section<?> section = SECTIONS.get(entry.getKey());
            if (section == null) {
               extraInfo.addUnknownKey(entry.getKey());
               continue;
            }

            // The key is pushed so the section's codec decodes under this key's path. It is popped
            // in finally so the path is restored even when that codec throws.
            extraInfo.pushKey(entry.getKey());
            try {
               Object value = section.codec().decode(entry.getValue(), extraInfo);
               // ConcurrentHashMap rejects null values, so a section that decodes to null is not
               // stored, and get returns null for its class.
               if (value != null) {
                  config.sections.put(section.type(), value);
               }
            } finally {
               extraInfo.popKey();
            }
         }

         return config;
      }

      @Nonnull
      @Override
      @SuppressWarnings("unchecked")
      public BsonValue encode(@Nonnull GameplayPluginConfig value, @Nonnull ExtraInfo extraInfo) {
         BsonDocument document = new BsonDocument();
         // Output order follows the registry map's iteration. A registered key is written only
         // when this config holds a section for it.
         for (Map.Entry<String, GameplayPluginConfig.Section<?>> entry : SECTIONS.entrySet()) {
            Object section = value.sections.get(entry.getValue().type());
            if (section != null) {
               // The unchecked cast holds because each Section pairs a class with a codec of the
               // same type, and decode stores values under that class.
               document.put(entry.getKey(), ((Codec<Object>) entry.getValue().codec()).encode(section, extraInfo));
            }
         }

         return document;
      }

      @Nonnull
      @Override
      public Schema toSchema(@Nonnull SchemaContext context) {
         return new ObjectSchema();
      }
   };
   /**
    * Keyed by class, so two keys registered with the same class overwrite each other's value
    * within one config.
    */
   private final Map<Class<?>, Object> sections = new ConcurrentHashMap<>();

   public static <T> void register(@Nonnull String key, @Nonnull Class<T> type, @Nonnull Codec<T> codec) {
      SECTIONS.put(key, new GameplayPluginConfig.Section<>(type, codec));
   }

   /**
    * The decoded section of the class, or null when the gameplay config has none.
    */
   @Nullable
   public <T> T get(@Nonnull Class<T> type) {
      // Class.cast returns null for null. Any other value is of the class, because decode stores
      // only values produced by the codec registered with that class.
      return type.cast(this.sections.get(type));
   }

   private record Section<T>(@Nonnull Class<T> type, @Nonnull Codec<T> codec) {
   }
}
