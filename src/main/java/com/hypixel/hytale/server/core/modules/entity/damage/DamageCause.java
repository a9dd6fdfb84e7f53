/*
 * Defines damage causes as JSON assets, held in an IndexedLookupTableAssetMap keyed by string id.
 * The asset store is found in AssetRegistry on first use and cached in a static field. CODEC fills
 * the id and the extra asset data, and the protected constructor exists for it.
 */
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetKeyValidator;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.validation.ValidatorCache;

import javax.annotation.Nonnull;

/**
 * A kind of damage (for example Fall or Fire), an asset keyed by id. Other assets name causes
 * through {@link #VALIDATOR_CACHE}.
 */
public class DamageCause implements JsonAssetWithMap<String, IndexedLookupTableAssetMap<String, DamageCause>> {
   public static final AssetBuilderCodec<String, DamageCause> CODEC = AssetBuilderCodec.builder(
         DamageCause.class, DamageCause::new, Codec.STRING, (cause, id) -> cause.id = id, cause -> cause.id, (cause, data) -> cause.data = data, cause -> cause.data
      )
      .build();
   /**
    * The validator reaches the store through a method reference, so the store is looked up when a
    * key is validated, not when this class initialises.
    */
   public static final ValidatorCache<String> VALIDATOR_CACHE = new ValidatorCache<>(new AssetKeyValidator<>(DamageCause::getAssetStore));
   private static AssetStore<String, DamageCause, IndexedLookupTableAssetMap<String, DamageCause>> ASSET_STORE;
   protected String id;
   protected AssetExtraInfo.Data data;

   @Nonnull
   public static AssetStore<String, DamageCause, IndexedLookupTableAssetMap<String, DamageCause>> getAssetStore() {
      // The first call fetches the store and later calls reuse it; nothing here ever clears the
      // cache.
      if (ASSET_STORE == null) {
         ASSET_STORE = AssetRegistry.getAssetStore(DamageCause.class);
      }

      return ASSET_STORE;
   }

   @Nonnull
   public static IndexedLookupTableAssetMap<String, DamageCause> getAssetMap() {
      return getAssetStore().getAssetMap();
   }

   protected DamageCause() {
   }

   @Override
   public String getId() {
      return this.id;
   }
}
