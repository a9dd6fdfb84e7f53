/*
 * Builds the codecs that trigger volume assets share. There are three tolerant arrays wrapping the
 * condition, effect and rule codec maps, plus raw-typed codecs for sets of target types and for
 * tag maps. Each tolerant array passes every call to the wrapped codec and differs only in
 * catching CodecException on decode.
 */
package com.hypixel.hytale.builtin.triggervolumes.effect;

import com.hypixel.hytale.builtin.triggervolumes.EntityTargetType;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.exception.CodecException;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.codecs.EnumCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.codec.codecs.map.MapCodec;
import com.hypixel.hytale.codec.codecs.set.SetCodec;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.logger.HytaleLogger;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonValue;

/**
 * Codecs shared by trigger volume assets. The tolerant array codecs decode an entry they cannot read (an unknown
 * "Type", a bad field) as null with a warning instead of failing the whole asset; callers drop the nulls.
 */
public final class TriggerVolumeCodecs {
   private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
   public static final Codec<TriggerCondition[]> TOLERANT_CONDITIONS = tolerantArray(TriggerCondition.CODEC, TriggerCondition[]::new);
   public static final Codec<TriggerEffect[]> TOLERANT_EFFECTS = tolerantArray(TriggerEffect.CODEC, TriggerEffect[]::new);
   public static final Codec<TriggerRule[]> TOLERANT_RULES = tolerantArray(TriggerRule.CODEC, TriggerRule[]::new);
   /** A set of {@link EntityTargetType}; typed with the raw Set the asset codec's field uses. */
   @SuppressWarnings({"rawtypes", "unchecked"})
   public static final Codec<Set> TARGET_TYPES = (Codec) new SetCodec<>(
      new EnumCodec<>(EntityTargetType.class), () -> EnumSet.noneOf(EntityTargetType.class), false
   );
   /** Tag names to values; typed with the raw Map the asset codec's field uses. */
   @SuppressWarnings({"rawtypes", "unchecked"})
   public static final Codec<Map> TAGS = (Codec) new MapCodec<>(Codec.STRING, LinkedHashMap::new, true);

   /**
    * Private, so the class is never instantiated and only its static members are used.
    */
   private TriggerVolumeCodecs() {
   }

   @Nonnull
   private static <T> Codec<T[]> tolerantArray(@Nonnull Codec<T> codec, @Nonnull IntFunction<T[]> arrayConstructor) {
      return new ArrayCodec<>(new Codec<T>() {
         @Nullable
         @Override
         public T decode(@Nonnull BsonValue bsonValue, @Nonnull ExtraInfo extraInfo) {
            try {
               // Only CodecException is caught, so any other exception still fails the whole
               // array.
               return codec.decode(bsonValue, extraInfo);
            } catch (CodecException e) {
               // Logs only the message, without the stack trace, and leaves a null in that slot.
               // For example, three effects with one unknown Type decode to an array of length
               // three that holds one null.
               LOGGER.at(Level.WARNING).log("Skipping an entry that cannot be decoded: %s", e.getMessage());
               return null;
            }
         }

         @Nonnull
         @Override
         public BsonValue encode(@Nonnull T value, @Nonnull ExtraInfo extraInfo) {
            // Encoding is not tolerant: a value the wrapped codec cannot encode still fails.
            return codec.encode(value, extraInfo);
         }

         @Nonnull
         @Override
         public Schema toSchema(@Nonnull SchemaContext context) {
            // The schema is the wrapped codec's, so it describes the normal entry shape.
            return codec.toSchema(context);
         }
      }, arrayConstructor);
   }
}
