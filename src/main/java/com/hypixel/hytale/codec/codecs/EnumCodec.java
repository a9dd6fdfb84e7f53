/*
 * Converts enum constants to and from strings through an EnumStyle. The constructor fills byName
 * with each constant's own name and its styled name; decode looks the string up there, while
 * encode and the schema use only the styled name. If two constants give the same string, the later
 * one in declaration order owns it in byName.
 */
package com.hypixel.hytale.codec.codecs;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.PrimitiveCodec;
import com.hypixel.hytale.codec.exception.CodecException;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.codec.schema.config.StringSchema;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * Enum constants written as strings in the chosen style. Decoding accepts the styled name and
 * also the constant's own name.
 */
public class EnumCodec<E extends Enum<E>> implements Codec<E>, PrimitiveCodec {
   @Nonnull
   private final Class<E> enumClass;
   @Nonnull
   private final EnumCodec.EnumStyle style;
   @Nonnull
   private final Map<String, E> byName = new HashMap<>();

   public EnumCodec(@Nonnull Class<E> enumClass) {
      this(enumClass, EnumCodec.EnumStyle.CAMEL_CASE);
   }

   public EnumCodec(@Nonnull Class<E> enumClass, @Nonnull EnumCodec.EnumStyle style) {
      this.enumClass = enumClass;
      this.style = style;

      for (E constant : enumClass.getEnumConstants()) {
         this.byName.put(constant.name(), constant);
         this.byName.put(style.nameOf(constant), constant);
      }
   }

   @Nonnull
   public String nameOf(@Nonnull E value) {
      return this.style.nameOf(value);
   }

   @Nonnull
   @Override
   public E decode(@Nonnull BsonValue bsonValue, @Nonnull ExtraInfo extraInfo) {
      // The lookup is an exact HashMap match, so case matters: with CAMEL_CASE, HeadRotation and
      // HEAD_ROTATION decode but headRotation throws.
      String name = Codec.STRING.decode(bsonValue, extraInfo);
      E value = this.byName.get(name);
      if (value == null) {
         throw new CodecException("Unknown " + this.enumClass.getSimpleName() + " '" + name + "'");
      }

      return value;
   }

   @Nonnull
   @Override
   public BsonValue encode(@Nonnull E value, @Nonnull ExtraInfo extraInfo) {
      return new BsonString(this.style.nameOf(value));
   }

   @Nonnull
   @Override
   public Schema toSchema(@Nonnull SchemaContext context) {
      return this.toSchema(context, null);
   }

   @Nonnull
   @Override
   public Schema toSchema(@Nonnull SchemaContext context, @Nullable E def) {
      // The enum lists only styled names, though decode also takes the constants' own names.
      E[] constants = this.enumClass.getEnumConstants();
      String[] names = new String[constants.length];

      for (int i = 0; i < constants.length; i++) {
         names[i] = this.style.nameOf(constants[i]);
      }

      StringSchema schema = new StringSchema();
      schema.setEnum(names);
      if (def != null) {
         schema.setDefault(new BsonString(this.style.nameOf(def)));
      }

      return schema;
   }

   public enum EnumStyle {
      /**
       * Upper-case constants become camel case (HEAD_ROTATION is written HeadRotation); names
       * that already have lower-case letters are kept.
       */
      CAMEL_CASE,
      /**
       * The constant's own name.
       */
      LEGACY;

      @Nonnull
      public String nameOf(@Nonnull Enum<?> value) {
         String name = value.name();
         // With LEGACY, or a name holding any lower-case letter, the name goes out as it is; a
         // name such as LEVEL_2, made only of upper case, digits and underscores, is converted.
         if (this == LEGACY || !name.equals(name.toUpperCase())) {
            return name;
         }

         StringBuilder sb = new StringBuilder(name.length());

         // Each underscore-separated part keeps its first character and lowers the rest in
         // Locale.ROOT; empty parts from doubled or edge underscores are dropped, so LEVEL_2 gives
         // Level2 and A__B gives AB.
         for (String part : name.split("_")) {
            if (!part.isEmpty()) {
               sb.append(part.charAt(0)).append(part.substring(1).toLowerCase(Locale.ROOT));
            }
         }

         return sb.toString();
      }
   }
}
