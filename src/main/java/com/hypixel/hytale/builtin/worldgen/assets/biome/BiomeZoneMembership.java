/*
 * Holds one zone membership of a biome, read from a document with a required Zone reference and
 * optional Order and ConvertedPin values, and exposes them through getters. The zone validator
 * only warns on a blank key, and it tags the schema as a nonempty reference to a ZoneAsset.
 */
package com.hypixel.hytale.builtin.worldgen.assets.biome;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.codec.validation.ValidationResults;
import com.hypixel.hytale.codec.validation.Validator;
import com.hypixel.hytale.codec.validation.Validators;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class BiomeZoneMembership {
   /**
    * A blank zone key adds a warning to the validation results instead of an error, so decoding
    * can still complete with it.
    */
   private static final Validator<String> ZONE_REFERENCE_VALIDATOR = new Validator<String>() {
      @Override
      public void accept(@Nonnull String value, @Nonnull ValidationResults results) {
         if (value.isBlank()) {
            results.warn("String can't be empty!");
         }
      }

      @Override
      public void updateSchema(SchemaContext context, @Nonnull Schema target) {
         Validators.nonEmptyString().updateSchema(context, target);
         target.setHytaleAssetRef("ZoneAsset");
      }
   };
   public static final BuilderCodec<BiomeZoneMembership> CODEC = BuilderCodec.builder(BiomeZoneMembership.class, BiomeZoneMembership::new)
      .documentation("Declares one zone membership for this biome.")
      .append(
         new KeyedCodec<>("Zone", Codec.STRING, true),
         (value, zone) -> value.zone = zone,
         value -> value.zone
      )
      .documentation("The required nonempty exact ZoneAsset key for this membership.")
      .addValidator(ZONE_REFERENCE_VALIDATOR)
      .add()
      .append(new KeyedCodec<>("Order", Codec.INTEGER), (value, order) -> value.order = order, value -> value.order)
      .documentation("The nonnegative converter position in the shared Tile and Custom order domain. It is honored only when ConvertedPin is true.")
      .add()
      .append(new KeyedCodec<>("ConvertedPin", Codec.BOOLEAN), (value, convertedPin) -> value.convertedPin = convertedPin, value -> value.convertedPin)
      .documentation("Whether the adjacent Order enters the converted partition. The converter writes this marker. The default is false.")
      .add()
      .build();
   /**
    * Starts as an empty string so that getZone is not null before decoding sets it.
    */
   private String zone = "";
   /**
    * Null when Order is absent from the document, which keeps an unset order distinct from an
    * explicit 0.
    */
   @Nullable
   private Integer order;
   /**
    * Defaults to false, matching the documented default when ConvertedPin is absent.
    */
   private boolean convertedPin;

   @Nonnull
   public String getZone() {
      return this.zone;
   }

   @Nullable
   public Integer getOrder() {
      return this.order;
   }

   public boolean isConvertedPin() {
      return this.convertedPin;
   }
}
