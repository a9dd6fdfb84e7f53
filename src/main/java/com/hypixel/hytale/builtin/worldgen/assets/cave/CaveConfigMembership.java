/*
 * Holds one cave-configuration membership read by CODEC: the name of the configuration to join, an
 * optional Order position and a ConvertedPin flag that defaults to false.
 */
package com.hypixel.hytale.builtin.worldgen.assets.cave;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.validation.Validators;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class CaveConfigMembership {
   /**
    * Only CaveConfig is a required key, and its validator rejects an empty name; absent Order
    * leaves order null and absent ConvertedPin leaves it false.
    */
   public static final BuilderCodec<CaveConfigMembership> CODEC = BuilderCodec.builder(CaveConfigMembership.class, CaveConfigMembership::new)
      .append(new KeyedCodec<>("CaveConfig", Codec.STRING, true), (value, key) -> value.caveConfig = key, value -> value.caveConfig)
      .documentation("The required nonempty, case-sensitive cave configuration name. Configurations are created automatically.")
      .addValidator(Validators.nonEmptyString())
      .add()
      .append(new KeyedCodec<>("Order", Codec.INTEGER), (value, order) -> value.order = order, value -> value.order)
      .documentation("The nonnegative converter position within this cave configuration. It is honored only when ConvertedPin is true.")
      .add()
      .append(new KeyedCodec<>("ConvertedPin", Codec.BOOLEAN), (value, pin) -> value.convertedPin = pin, value -> value.convertedPin)
      .documentation("Whether the adjacent Order enters the converted partition. The converter writes this marker. The default is false.")
      .add()
      .build();
   /**
    * Empty until decoding sets it.
    */
   private String caveConfig = "";
   @Nullable
   private Integer order;
   private boolean convertedPin;

   @Nonnull
   public String caveConfig() {
      return this.caveConfig;
   }

   /**
    * Null when Order was absent, so callers must handle a missing position.
    */
   @Nullable
   public Integer order() {
      return this.order;
   }

   public boolean convertedPin() {
      return this.convertedPin;
   }
}
