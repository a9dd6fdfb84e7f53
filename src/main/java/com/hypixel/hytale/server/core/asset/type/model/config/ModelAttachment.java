/*
 * Decodes attachments from three optional keys and checks that any Weight given is above zero.
 * Model reads these attachments from ModelAsset and from its conditional entries when building an
 * entity's model.
 */
package com.hypixel.hytale.server.core.asset.type.model.config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.validation.Validators;

import javax.annotation.Nullable;

/**
 * A piece added onto a model (a hat, a saddle): its own model and texture, and its weight when one attachment is
 * picked at random among several.
 */
public class ModelAttachment {
   public static final BuilderCodec<ModelAttachment> CODEC = BuilderCodec.builder(ModelAttachment.class, ModelAttachment::new)
      .append(new KeyedCodec<>("Model", Codec.STRING), (attachment, s) -> attachment.model = s, attachment -> attachment.model)
      .add()
      .append(new KeyedCodec<>("Texture", Codec.STRING), (attachment, s) -> attachment.texture = s, attachment -> attachment.texture)
      .add()
      .<Double>append(new KeyedCodec<>("Weight", Codec.DOUBLE), (attachment, d) -> attachment.weight = d, attachment -> attachment.weight)
      .addValidator(Validators.greaterThan(0.0))
      .add()
      .build();
   @Nullable
   protected String model;
   @Nullable
   protected String texture;
   /**
    * Defaults to 1.0, so attachments without a Weight count equally; the validator rejects 0 and
    * negative values.
    */
   protected double weight = 1.0;

   protected ModelAttachment() {
   }

   @Nullable
   public String getModel() {
      return this.model;
   }

   public double getWeight() {
      return this.weight;
   }

   @Override
   public String toString() {
      // Lists model, texture and weight for logging; null paths print as null.
      return "ModelAttachment{model='" + this.model + "', texture='" + this.texture + "', weight=" + this.weight + "}";
   }
}
