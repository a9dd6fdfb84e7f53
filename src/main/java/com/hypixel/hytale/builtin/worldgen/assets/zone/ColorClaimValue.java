/*
 * Decodes one zone mask color claim: a required hex color string plus an optional rank and a pin
 * flag, exposed by getters. The color key carries a validator whose pattern is written into the
 * generated schema.
 */
package com.hypixel.hytale.builtin.worldgen.assets.zone;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.codec.schema.config.StringSchema;
import com.hypixel.hytale.codec.validation.ValidationResults;
import com.hypixel.hytale.codec.validation.Validator;

import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class ColorClaimValue {
   /**
    * Must be declared before CODEC because static fields initialize in textual order; placed after
    * it, addValidator would receive null.
    */
   private static final Validator<String> COLOR_VALIDATOR = new ColorClaimValue.ColorValidator();
   public static final BuilderCodec<ColorClaimValue> CODEC = BuilderCodec.builder(ColorClaimValue.class, ColorClaimValue::new)
      .documentation("Declares one ordinary mask color claim for this zone.")
      .append(
         new KeyedCodec<>("Color", Codec.STRING, true), (value, color) -> value.color = color, value -> value.color
      )
      .documentation("The required mask color in #[0-9A-Fa-f]{6} form. Equality uses the parsed 24-bit RGB value. The converter emits lowercase.")
      .addValidator(COLOR_VALIDATOR)
      .add()
      .append(
         new KeyedCodec<>("Rank", Codec.INTEGER), (value, rank) -> value.rank = rank, value -> value.rank
      )
      .documentation("The nonnegative converter position in one legacy color row. ConvertedPin must be true. Unmarked values log a WARNING, are ignored, and use native order.")
      .add()
      .append(
         new KeyedCodec<>("ConvertedPin", Codec.BOOLEAN),
         (value, convertedPin) -> value.convertedPin = convertedPin,
         value -> value.convertedPin
      )
      .documentation("Whether the adjacent Rank enters the converted partition. The converter writes this marker. The default is false.")
      .add()
      .build();
   /**
    * Null only before decoding, since Color is a required key.
    */
   @Nullable
   private String color;
   /**
    * Null when Rank is absent, so getRank callers must handle null.
    */
   @Nullable
   private Integer rank;
   /**
    * False when ConvertedPin is absent.
    */
   private boolean convertedPin;

   @Nullable
   public String getColor() {
      return this.color;
   }

   @Nullable
   public Integer getRank() {
      return this.rank;
   }

   public boolean isConvertedPin() {
      return this.convertedPin;
   }

   /**
    * Validator attached only to the Color string field.
    */
   private static final class ColorValidator implements Validator<String> {
      /**
       * Anchored, so the whole value must be "#" and exactly six hex digits: "#1a2B3c" matches,
       * while "#abc" and "1a2b3c" do not.
       */
      private static final Pattern PATTERN = Pattern.compile("^#[0-9A-Fa-f]{6}$");

      @Override
      public void accept(String value, @Nonnull ValidationResults results) {
      }

      /**
       * The cast to StringSchema holds because this validator is attached to a Codec.STRING field;
       * on any other schema type it would throw ClassCastException.
       */
      @Override
      public void updateSchema(SchemaContext context, @Nonnull Schema target) {
         ((StringSchema)target).setPattern(PATTERN);
      }
   }
}
