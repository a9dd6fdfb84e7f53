/*
 * Defines keyword assets that CODEC decodes and that live in an indexed lookup table store fetched
 * from AssetRegistry. Each keyword lists interaction types and ability attributes as plain string
 * arrays. ItemAbility turns keyword ids into their integer indexes in this map, so abilities can
 * be matched by comparing ints. The store is looked up once and kept in a static field, and the
 * asset map is always reached through it.
 */
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetKeyValidator;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.validation.ValidatorCache;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A keyword an ability carries (for example Fire or Projectile), an asset keyed by id. Support
 * abilities choose the core abilities they attach to by keyword.
 */
public class AbilityKeyword implements JsonAssetWithMap<String, IndexedLookupTableAssetMap<String, AbilityKeyword>> {
   /**
    * The asset key becomes id and the store's extra info becomes data; both array keys are
    * optional and map straight onto the fields.
    */
   public static final AssetBuilderCodec<String, AbilityKeyword> CODEC = AssetBuilderCodec.builder(
         AbilityKeyword.class, AbilityKeyword::new, Codec.STRING, (k, id) -> k.id = id, k -> k.id, (k, data) -> k.data = data, k -> k.data
      )
      .append(new KeyedCodec<>("RequiredInteractions", Codec.STRING_ARRAY), (k, types) -> k.requiredInteractions = types, k -> k.requiredInteractions)
      .documentation("Interaction types of which an ability carrying the keyword must use at least one.")
      .add()
      .append(new KeyedCodec<>("RequiredAttributes", Codec.STRING_ARRAY), (k, attributes) -> k.requiredAttributes = attributes, k -> k.requiredAttributes)
      .documentation("Ability attributes of which an ability carrying the keyword must bind at least one.")
      .add()
      .build();
   /**
    * Takes getAssetStore as a method reference, so building this cache does not fetch the store
    * while the class initializes.
    */
   public static final ValidatorCache<String> VALIDATOR_CACHE = new ValidatorCache<>(new AssetKeyValidator<>(AbilityKeyword::getAssetStore));
   private static AssetStore<String, AbilityKeyword, IndexedLookupTableAssetMap<String, AbilityKeyword>> ASSET_STORE;
   protected String id;
   protected AssetExtraInfo.Data data;
   /**
    * Null until CODEC sets it; the getter hands back this array itself, not a copy.
    */
   @Nullable
   protected String[] requiredInteractions;
   @Nullable
   protected String[] requiredAttributes;

   protected AbilityKeyword() {
   }

   @Nonnull
   @SuppressWarnings("unchecked")
   public static AssetStore<String, AbilityKeyword, IndexedLookupTableAssetMap<String, AbilityKeyword>> getAssetStore() {
      // Filled on the first call and reused afterwards, so every later caller gets the same store
      // instance.
      if (ASSET_STORE == null) {
         ASSET_STORE = AssetRegistry.getAssetStore(AbilityKeyword.class);
      }

      return ASSET_STORE;
   }

   @Nonnull
   public static IndexedLookupTableAssetMap<String, AbilityKeyword> getAssetMap() {
      return getAssetStore().getAssetMap();
   }

   @Override
   public String getId() {
      return this.id;
   }

   @Nullable
   public String[] getRequiredInteractions() {
      return this.requiredInteractions;
   }

   @Nullable
   public String[] getRequiredAttributes() {
      return this.requiredAttributes;
   }
}
