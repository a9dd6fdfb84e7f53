package com.hypixel.hytale.server.core.asset.type.model.config;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * The model an entity is shown with: a model asset at a scale.
 */
public class Model {
   @Nonnull
   private final String modelAssetId;
   private final float scale;
   private final float eyeHeight;

   public Model(@Nonnull String modelAssetId, float scale, float eyeHeight) {
      this.modelAssetId = modelAssetId;
      this.scale = scale;
      this.eyeHeight = eyeHeight;
   }

   /** The height of the eyes above the entity's position, scaled with the model. */
   public float getEyeHeight(@Nonnull Ref<EntityStore> ref, @Nonnull ComponentAccessor<EntityStore> accessor) {
      return this.eyeHeight * this.scale;
   }

   /** What is saved of a model: its asset and scale. */
   public record ModelReference(@Nonnull String modelAssetId, float scale) {
   }
}
