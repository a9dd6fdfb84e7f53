/*
 * Builds the runtime model of an entity from a ModelAsset. The hit box and eye height are scaled,
 * the fixed attachments are copied, and each conditional entry gets a weighted pick that is stored
 * by its entry key. The picks travel with the model through ModelReference, and passing them back
 * into createScaledModel rebuilds the same choices. Conditions are checked against a World when
 * one is given.
 */
package com.hypixel.hytale.server.core.asset.type.model.config;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.shape.Box;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The model an entity is shown with: a model asset at a scale, with its sizes scaled and the attachments it shows.
 * The attachment picked for each conditional entry is kept, so the entity shows the same one whenever the entry's
 * conditions hold.
 */
public class Model {
   @Nonnull
   private final String modelAssetId;
   private final float scale;
   private final float eyeHeight;
   @Nullable
   private final Box boundingBox;
   @Nonnull
   private final ModelAttachment[] attachments;
   /**
    * An immutable copy of the picks by conditional entry key, including picks for entries whose
    * conditions did not hold.
    */
   @Nonnull
   private final Map<String, String> randomAttachmentIds;

   private Model(
      @Nonnull String modelAssetId,
      float scale,
      float eyeHeight,
      @Nullable Box boundingBox,
      @Nonnull ModelAttachment[] attachments,
      @Nonnull Map<String, String> randomAttachmentIds
   ) {
      this.modelAssetId = modelAssetId;
      this.scale = scale;
      this.eyeHeight = eyeHeight;
      this.boundingBox = boundingBox;
      this.attachments = attachments;
      this.randomAttachmentIds = randomAttachmentIds;
   }

   @Nonnull
   public static Model createRandomScaleModel(@Nonnull ModelAsset modelAsset) {
      // Passes no kept picks and no world, so every conditional entry is picked afresh.
      return createScaledModel(modelAsset, modelAsset.generateRandomScale(), null);
   }

   /**
    * Builds the model outside any world: conditions that depend on the world are checked without one.
    */
   @Nonnull
   public static Model createScaledModel(@Nonnull ModelAsset modelAsset, float scale, @Nullable Map<String, String> randomAttachmentIds) {
      return createScaledModel(modelAsset, scale, randomAttachmentIds, null);
   }

   /**
    * Builds the model of the asset at the scale. Conditional entries without a kept pick get one chosen by weight;
    * the entries whose conditions hold in the world add their picked attachment.
    */
   @Nonnull
   public static Model createScaledModel(
      @Nonnull ModelAsset modelAsset, float scale, @Nullable Map<String, String> randomAttachmentIds, @Nullable World world
   ) {
      Box hitBox = modelAsset.getBoundingBox();
      // Each corner is multiplied by scale: the debug cube from (-0.5, 0, -0.5) to (0.5, 1, 0.5)
      // at scale 2 becomes (-1, 0, -1) to (1, 2, 1).
      Box scaledBox = hitBox != null
         ? new Box(hitBox.min.x * scale, hitBox.min.y * scale, hitBox.min.z * scale, hitBox.max.x * scale, hitBox.max.y * scale, hitBox.max.z * scale)
         : null;
      List<ModelAttachment> attachments = new ArrayList<>();
      if (modelAsset.getAttachments() != null) {
         // Fixed attachments come first, and active conditional ones are appended after them in
         // the map's iteration order.
         attachments.addAll(List.of(modelAsset.getAttachments()));
      }

      // Works on a copy, so the caller's map is never changed. Kept picks for entries the asset no
      // longer has stay in the copy and are saved again.
      Map<String, String> picks = randomAttachmentIds != null ? new HashMap<>(randomAttachmentIds) : new HashMap<>();
      Map<String, ConditionalModelAttachments> conditional = modelAsset.getConditionalAttachments();
      if (conditional != null) {
         for (Map.Entry<String, ConditionalModelAttachments> entry : conditional.entrySet()) {
            ConditionalModelAttachments value = entry.getValue();
            // Entries that cannot pick are skipped entirely and add nothing.
            if (value != null && value.canPickAttachment()) {
               String pick = picks.get(entry.getKey());
               // A kept pick that the asset no longer has is picked again.
               if (value.getAttachment(pick) == null) {
                  pick = value.pickAttachmentId(ThreadLocalRandom.current());
                  // The pick is stored before the condition is checked, so an entry that is
                  // inactive now still keeps the attachment it will show later.
                  picks.put(entry.getKey(), pick);
               }

               if (value.isActive(world)) {
                  attachments.add(value.getAttachment(pick));
               }
            }
         }
      }

      return new Model(
         modelAsset.getId(), scale, modelAsset.getEyeHeight(), scaledBox, attachments.toArray(ModelAttachment[]::new), Map.copyOf(picks)
      );
   }

   @Nonnull
   public String getModelAssetId() {
      return this.modelAssetId;
   }

   public float getScale() {
      return this.scale;
   }

   /** The height of the eyes above the entity's position, scaled with the model. */
   public float getEyeHeight(@Nonnull Ref<EntityStore> ref, @Nonnull ComponentAccessor<EntityStore> accessor) {
      // The result depends only on this model: an eye height of 1.6 at scale 1.5 gives 2.4.
      return this.eyeHeight * this.scale;
   }

   /** The scaled hit box, relative to the entity's position, or null for a model without one. */
   @Nullable
   public Box getBoundingBox() {
      return this.boundingBox;
   }

   @Nonnull
   public ModelAttachment[] getAttachments() {
      // Returns the model's own array, not a copy.
      return this.attachments;
   }

   @Nonnull
   public Model.ModelReference toReference() {
      // Shares the immutable picks map with the reference; no copy is needed because the map
      // cannot change.
      return new Model.ModelReference(this.modelAssetId, this.scale, this.randomAttachmentIds);
   }

   /** What is saved of a model: its asset, scale and the attachments picked for its conditional entries. */
   public record ModelReference(@Nonnull String modelAssetId, float scale, @Nonnull Map<String, String> randomAttachmentIds) {
   }
}
