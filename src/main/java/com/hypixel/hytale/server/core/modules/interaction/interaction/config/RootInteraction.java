/*
 * Loads chain roots as assets. Each root holds the ordered ids of its steps and an optional
 * cooldown. Clients refer to a root by its index in the asset map. getRootInteractionIdOrUnknown
 * turns an id into that index.
 */
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetKeyValidator;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.codec.ContainedAssetCodec;
import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.codec.validation.ValidatorCache;
import com.hypixel.hytale.codec.validation.Validators;
import com.hypixel.hytale.protocol.InteractionCooldown;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.client.TriggerCooldownInteraction;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The start of an interaction chain: the interactions it runs in order. Items, input actions and
 * abilities name chains by the id of a root.
 */
public class RootInteraction implements JsonAssetWithMap<String, IndexedLookupTableAssetMap<String, RootInteraction>> {
   /**
    * What {@link #getRootInteractionIdOrUnknown} gives for a missing root: the index the asset map
    * reports for a key it does not hold.
    */
   public static final int UNKNOWN_ID = Integer.MIN_VALUE;
   /**
    * The step list must be present, and a late validator checks every entry against the
    * Interaction asset store. Cooldown reuses TriggerCooldownInteraction.COOLDOWN_CODEC, so the
    * seconds sit one level down: "Cooldown": {"Cooldown": 2.0} gives a two-second cooldown.
    */
   public static final AssetBuilderCodec<String, RootInteraction> CODEC = AssetBuilderCodec.builder(
         RootInteraction.class, RootInteraction::new, Codec.STRING, (root, id) -> root.id = id, root -> root.id, (root, data) -> root.data = data, root -> root.data
      )
      .append(
         new KeyedCodec<>("Interactions", new ArrayCodec<>(Interaction.CHILD_ASSET_CODEC, String[]::new)),
         (root, ids) -> root.interactionIds = ids,
         root -> root.interactionIds
      )
      .addValidator(Validators.nonNull())
      .addValidatorLate(() -> Interaction.VALIDATOR_CACHE.getArrayValidator().late())
      .documentation("The interactions of the chain, in the order they run, each by id or written inline.")
      .add()
      .append(new KeyedCodec<>("Cooldown", TriggerCooldownInteraction.COOLDOWN_CODEC), (root, cooldown) -> root.cooldown = cooldown, root -> root.cooldown)
      .documentation("The cooldown the chain starts, kept under the root's id; the chain cannot start again until it ends.")
      .add()
      .build();
   /**
    * A root named by id or written inline.
    */
   public static final Codec<String> CHILD_ASSET_CODEC = new ContainedAssetCodec<>(RootInteraction.class, CODEC);
   /**
    * Builds validators that check a string is the key of a loaded root. Other assets use it to
    * check the chains they name.
    */
   public static final ValidatorCache<String> VALIDATOR_CACHE = new ValidatorCache<>(new AssetKeyValidator<>(RootInteraction::getAssetStore));
   /**
    * Cached after the first lookup; the registry is asked again only while the field is still
    * null.
    */
   private static AssetStore<String, RootInteraction, IndexedLookupTableAssetMap<String, RootInteraction>> ASSET_STORE;
   protected String id;
   protected AssetExtraInfo.Data data;
   @Nonnull
   protected String[] interactionIds = new String[0];
   @Nullable
   protected InteractionCooldown cooldown;

   /**
    * Instances come from CODEC through RootInteraction::new or from subclasses.
    */
   protected RootInteraction() {
   }

   @Nonnull
   @SuppressWarnings("unchecked")
   public static AssetStore<String, RootInteraction, IndexedLookupTableAssetMap<String, RootInteraction>> getAssetStore() {
      if (ASSET_STORE == null) {
         ASSET_STORE = AssetRegistry.getAssetStore(RootInteraction.class);
      }

      return ASSET_STORE;
   }

   @Nonnull
   public static IndexedLookupTableAssetMap<String, RootInteraction> getAssetMap() {
      return getAssetStore().getAssetMap();
   }

   /**
    * The root's index in the asset map, which clients know it by, or {@link #UNKNOWN_ID} when the id
    * is null or no root has it.
    */
   public static int getRootInteractionIdOrUnknown(@Nullable String id) {
      // A null id returns before the asset store is consulted. Any other id is resolved by the
      // map's own index lookup.
      return id == null ? UNKNOWN_ID : getAssetMap().getIndex(id);
   }

   @Override
   public String getId() {
      return this.id;
   }

   @Nonnull
   public String[] getInteractionIds() {
      // Returns the array itself, so a caller that changes it changes the root.
      return this.interactionIds;
   }

   @Nullable
   public InteractionCooldown getCooldown() {
      return this.cooldown;
   }
}
