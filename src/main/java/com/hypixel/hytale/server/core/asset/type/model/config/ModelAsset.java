/*
 * Defines the model asset, which CODEC decodes with every key inherited from a parent asset when
 * the child omits it, and which lives in a default asset map fetched once from AssetRegistry. The
 * codec subclass adds a merge step for ConditionalAttachments on top of plain inheritance.
 * Model.createScaledModel reads the eye height, hit box, attachments and conditional entries, and
 * generateRandomScale supplies the scale for random-scale models. DEBUG is built directly, outside
 * any store.
 */
package com.hypixel.hytale.server.core.asset.type.model.config;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetKeyValidator;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.codec.codecs.map.MapCodec;
import com.hypixel.hytale.codec.validation.ValidatorCache;
import com.hypixel.hytale.math.shape.Box;
import com.hypixel.hytale.server.core.asset.type.blockhitbox.BlockBoundingBoxes;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;

/**
 * A model asset: how an entity looks and how big it is. Entities hold a {@link Model} built from it at a scale.
 */
public class ModelAsset implements JsonAssetWithMap<String, DefaultAssetMap<String, ModelAsset>> {
   /**
    * Wraps the builder in an anonymous AssetBuilderCodec subclass, so decoding with a parent can
    * be extended after the generic inheritance has run.
    */
   public static final AssetBuilderCodec<String, ModelAsset> CODEC = new AssetBuilderCodec<>(AssetBuilderCodec.builder(
         ModelAsset.class,
         ModelAsset::new,
         Codec.STRING,
         (asset, id) -> asset.id = id,
         asset -> asset.id,
         (asset, data) -> asset.data = data,
         asset -> asset.data
      )
      .appendInherited(new KeyedCodec<>("EyeHeight", Codec.FLOAT), (asset, f) -> asset.eyeHeight = f, asset -> asset.eyeHeight, (asset, parent) -> asset.eyeHeight = parent.eyeHeight)
      .add()
      .appendInherited(
         new KeyedCodec<>("HitBox", BlockBoundingBoxes.BOX_CODEC), (asset, box) -> asset.boundingBox = box, asset -> asset.boundingBox, (asset, parent) -> asset.boundingBox = parent.boundingBox
      )
      .add()
      .appendInherited(new KeyedCodec<>("MinScale", Codec.FLOAT), (asset, f) -> asset.minScale = f, asset -> asset.minScale, (asset, parent) -> asset.minScale = parent.minScale)
      .add()
      .appendInherited(new KeyedCodec<>("MaxScale", Codec.FLOAT), (asset, f) -> asset.maxScale = f, asset -> asset.maxScale, (asset, parent) -> asset.maxScale = parent.maxScale)
      .add()
      .appendInherited(
         new KeyedCodec<>("Attachments", new ArrayCodec<>(ModelAttachment.CODEC, ModelAttachment[]::new)),
         (asset, a) -> asset.attachments = a,
         asset -> asset.attachments,
         (asset, parent) -> asset.attachments = parent.attachments
      )
      .add()
      .appendInherited(
         new KeyedCodec<>("ConditionalAttachments", new MapCodec<>(ConditionalModelAttachments.CODEC, HashMap::new)),
         (asset, m) -> asset.conditionalAttachments = m,
         asset -> asset.conditionalAttachments,
         (asset, parent) -> asset.conditionalAttachments = parent.conditionalAttachments
      )
      .addValidator(ConditionalModelAttachments.ENTRIES_VALIDATOR)
      .add()
      .appendInherited(
         new KeyedCodec<>("BlockCollisionEffects", BlockCollisionEffect.ARRAY_CODEC),
         (asset, e) -> asset.blockCollisionEffects = e,
         asset -> asset.blockCollisionEffects,
         (asset, parent) -> asset.blockCollisionEffects = parent.blockCollisionEffects
      )
      .add()) {
      /**
       * A child's conditional attachments replace or disable the parent's entries of the same key; the parent's
       * other entries stay.
       */
      @Override
      protected void decodeAndInherit0(@Nonnull BsonDocument document, ModelAsset value, ModelAsset parent, @Nonnull ExtraInfo extraInfo) {
         // The generic decode must run first, so that value already holds the child's own entries
         // for the merge to lay over the parent's.
         super.decodeAndInherit0(document, value, parent, extraInfo);
         if (document.containsKey("ConditionalAttachments") && value.conditionalAttachments != null && parent.conditionalAttachments != null) {
            // A new map is built, which leaves the parent's map unchanged: parent {Hat: A, Saddle:
            // B} with child {Hat: C} gives {Hat: C, Saddle: B}.
            Map<String, ConditionalModelAttachments> merged = new HashMap<>(parent.conditionalAttachments);
            merged.putAll(value.conditionalAttachments);
            value.conditionalAttachments = merged;
         }
      }
   };
   /**
    * Receives getAssetStore as a method reference, so the store is not fetched while this class
    * initializes.
    */
   public static final ValidatorCache<String> VALIDATOR_CACHE = new ValidatorCache<>(new AssetKeyValidator<>(ModelAsset::getAssetStore));
   /** The model shown when an asset is missing: a one-block cube standing on its position. */
   @Nonnull
   public static final ModelAsset DEBUG = new ModelAsset("Debug", new Box(-0.5, 0.0, -0.5, 0.5, 1.0, 0.5));
   private static AssetStore<String, ModelAsset, DefaultAssetMap<String, ModelAsset>> ASSET_STORE;
   protected String id;
   protected AssetExtraInfo.Data data;
   /**
    * Left at 0 by the default constructor unless the asset or a parent sets it; DEBUG sets it from
    * its box.
    */
   protected float eyeHeight;
   @Nullable
   protected Box boundingBox;
   /**
    * Both scales default to 1.0, so an asset that gives neither always yields scale 1.
    */
   protected float minScale = 1.0F;
   protected float maxScale = 1.0F;
   @Nullable
   protected ModelAttachment[] attachments;
   @Nullable
   protected Map<String, ConditionalModelAttachments> conditionalAttachments;
   @Nullable
   protected BlockCollisionEffect[] blockCollisionEffects;

   protected ModelAsset() {
   }

   /**
    * Used only for DEBUG; it sets no attachments and leaves both scales at 1.0.
    */
   private ModelAsset(@Nonnull String id, @Nonnull Box boundingBox) {
      this.id = id;
      this.boundingBox = boundingBox;
      // The eye sits at the top of the box, which is 1.0 for the DEBUG cube.
      this.eyeHeight = (float)boundingBox.max.y;
   }

   @Nonnull
   @SuppressWarnings("unchecked")
   public static AssetStore<String, ModelAsset, DefaultAssetMap<String, ModelAsset>> getAssetStore() {
      // Filled from AssetRegistry on first use and reused for every later call.
      if (ASSET_STORE == null) {
         ASSET_STORE = AssetRegistry.getAssetStore(ModelAsset.class);
      }

      return ASSET_STORE;
   }

   @Nonnull
   public static DefaultAssetMap<String, ModelAsset> getAssetMap() {
      return getAssetStore().getAssetMap();
   }

   @Override
   public String getId() {
      return this.id;
   }

   public float getEyeHeight() {
      return this.eyeHeight;
   }

   /** The hit box at scale 1, or null for a model without one. */
   @Nullable
   public Box getBoundingBox() {
      return this.boundingBox;
   }

   /** A scale between MinScale and MaxScale. */
   public float generateRandomScale() {
      // With MinScale 0.8 and MaxScale 1.2, the result is 0.8 plus a random fraction of 0.4, from
      // 0.8 up to just below 1.2. When MaxScale is not above MinScale, MinScale is returned as is.
      return this.maxScale > this.minScale ? this.minScale + ThreadLocalRandom.current().nextFloat() * (this.maxScale - this.minScale) : this.minScale;
   }

   @Nullable
   public ModelAttachment[] getAttachments() {
      return this.attachments;
   }

   @Nullable
   public Map<String, ConditionalModelAttachments> getConditionalAttachments() {
      // Returns the stored map itself; after a merge this is the merged copy, not the parent's
      // map.
      return this.conditionalAttachments;
   }
}
