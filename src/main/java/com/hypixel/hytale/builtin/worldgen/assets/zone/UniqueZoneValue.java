/*
 * UniqueZoneValue holds one unique placement rule for a zone: an emitted color, a list of parent
 * mask colors, a radius, a padding, an optional rank and a pin flag. CODEC maps each BSON key to
 * one field through setter and getter lambdas and builds instances with the no-argument
 * constructor. Any key the source leaves out keeps the field's initializer, so parentColors stays
 * empty, radius stays 1, padding stays 0, rank stays null and convertedPin stays false. The nested
 * color validator adds a six-hex-digit pattern to the generated string schema for Color and for
 * each ParentColors entry.
 */
package com.hypixel.hytale.builtin.worldgen.assets.zone;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.codec.schema.config.StringSchema;
import com.hypixel.hytale.codec.validation.ValidationResults;
import com.hypixel.hytale.codec.validation.Validator;
import com.hypixel.hytale.codec.validation.validator.ArrayValidator;

import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One non-climate unique placement rule owned by this zone for the declaring world.
 */
public final class UniqueZoneValue {

   /**
    * Decodes a BSON array of strings element by element with Codec.STRING and collects the results
    * through the String[]::new factory.
    */
   private static final Codec<String[]> PARENT_COLOR_ARRAY_CODEC = new ArrayCodec<>(Codec.STRING, String[]::new);
   /**
    * One shared instance, used directly on Color and wrapped in ArrayValidator so that each
    * ParentColors entry gets the same pattern.
    */
   private static final Validator<String> COLOR_VALIDATOR = new ColorValidator();

   /**
    * Each append, documentation, addValidator and add group registers one key. Setters write
    * straight into the fields, and getters read them back when encoding.
    */
   public static final BuilderCodec<UniqueZoneValue> CODEC = BuilderCodec.builder(UniqueZoneValue.class, UniqueZoneValue::new)
      .documentation("Declares one non-climate unique placement rule for this zone.")
      .append(
         new KeyedCodec<>("Color", Codec.STRING, true),
         (value, color) -> value.color = color,
         value -> value.color
      )
      .documentation(
         "The required emitted color in #[0-9A-Fa-f]{6} form. Equality uses the parsed 24-bit RGB value. The converter emits lowercase."
      )
      .addValidator(COLOR_VALIDATOR)
      .add()
      .<String[]>append(
         new KeyedCodec<>("ParentColors", PARENT_COLOR_ARRAY_CODEC, true),
         (value, parentColors) -> value.parentColors = parentColors,
         value -> value.parentColors
      )
      .documentation(
         "The raw RGB mask colors use #[0-9A-Fa-f]{6} form. An empty array is valid. They are never zone or world asset keys. The converter emits lowercase."
      )
      .addValidator(new ArrayValidator<>(COLOR_VALIDATOR))
      .add()
      .<Integer>append(
         new KeyedCodec<>("Radius", Codec.INTEGER),
         (value, radius) -> value.radius = radius,
         value -> value.radius
      )
      .documentation("The unique placement radius in horizontal blocks. The default is 1.")
      .add()
      .append(new KeyedCodec<>("Padding", Codec.INTEGER), (value, padding) -> value.padding = padding, value -> value.padding)
      .documentation("The extra placement spacing in horizontal blocks. The default is zero.")
      .add()
      .<Integer>append(new KeyedCodec<>("Rank", Codec.INTEGER), (value, rank) -> value.rank = rank, value -> value.rank)
      .documentation(
         "The nonnegative converter position in the world's unique rule sequence. ConvertedPin must be true. Unmarked values log a WARNING, are ignored, and use native order."
      )
      .add()
      .append(
         new KeyedCodec<>("ConvertedPin", Codec.BOOLEAN),
         (value, convertedPin) -> value.convertedPin = convertedPin,
         value -> value.convertedPin
      )
      .documentation("Whether the adjacent Rank enters the converted partition. The converter writes this marker. The default is false.")
      .add()
      .build();

   /** Raw color. */
   @Nullable
   private String color;
   /** Raw parent RGB colors. An omitted value decodes as an empty array. */
   private String[] parentColors = new String[0];
   /** Unique placement radius in horizontal blocks. Defaults to 1. */
   private int radius = 1;
   /** Additional unique placement spacing in horizontal blocks. */
   private int padding;
   /** Position in a world's converted unique-rule sequence. */
   @Nullable
   private Integer rank;
   /** Explicit converter marker for whether {@link #rank} enters the converted partition. */
   private boolean convertedPin;

   @Nullable
   public String getColor() {
      return this.color;
   }

   /**
    * Returns the internal array itself, so a caller that changes its elements changes this value.
    */
   @Nonnull
   public String[] getParentColors() {
      return this.parentColors;
   }

   public int getRadius() {
      return this.radius;
   }

   public int getPadding() {
      return this.padding;
   }

   /**
    * Null means Rank was absent, which keeps it distinct from an explicit rank of 0.
    */
   @Nullable
   public Integer getRank() {
      return this.rank;
   }

   /**
    * Read together with getRank, because the pin flag and the rank are stored separately and
    * neither checks the other.
    */
   public boolean isConvertedPin() {
      return this.convertedPin;
   }

   private static final class ColorValidator implements Validator<String> {

      /**
       * The anchors require the whole string to be '#' followed by exactly six hex digits. For
       * example, "#1a2B3c" matches, while "1a2b3c" and "#1a2b3c4" do not.
       */
      private static final Pattern PATTERN = Pattern.compile("^#[0-9A-Fa-f]{6}$");

      @Override
      public void accept(String value, @Nonnull ValidationResults results) {
      }

      /**
       * The cast assumes the schema built for a String codec is a StringSchema; any other schema
       * type throws ClassCastException here.
       */
      @Override
      public void updateSchema(SchemaContext context, @Nonnull Schema target) {
         ((StringSchema)target).setPattern(PATTERN);
      }
   }
}
