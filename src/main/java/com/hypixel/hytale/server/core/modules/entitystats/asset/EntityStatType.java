/*
 * Asset type whose codec carries only an id and asset extra data. The store is looked up in the
 * AssetRegistry and cached. getAssetMap goes through that store, so both need the store registered
 * first, which InteractionModule's setup does.
 */
package com.hypixel.hytale.server.core.modules.entitystats.asset;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;

import javax.annotation.Nonnull;

/**
 * A kind of entity stat (for example Health or Mana), an asset keyed by id; stats are known by its
 * index in the asset map.
 */
public class EntityStatType implements JsonAssetWithMap<String, IndexedLookupTableAssetMap<String, EntityStatType>> {
   /**
    * The codec decodes no fields of its own; it only gets the accessors for id and data.
    */
   public static final AssetBuilderCodec<String, EntityStatType> CODEC = AssetBuilderCodec.builder(
         EntityStatType.class, EntityStatType::new, Codec.STRING, (type, id) -> type.id = id, type -> type.id, (type, data) -> type.data = data, type -> type.data
      )
      .build();
   private static AssetStore<String, EntityStatType, IndexedLookupTableAssetMap<String, EntityStatType>> ASSET_STORE;
   protected String id;
   protected AssetExtraInfo.Data data;

   protected EntityStatType() {
   }

   @Nonnull
   @SuppressWarnings("unchecked")
   public static AssetStore<String, EntityStatType, IndexedLookupTableAssetMap<String, EntityStatType>> getAssetStore() {
      // Until a non-null store is cached, each call asks the registry again; after that the cached
      // store is always returned.
      if (ASSET_STORE == null) {
         ASSET_STORE = AssetRegistry.getAssetStore(EntityStatType.class);
      }

      return ASSET_STORE;
   }

   @Nonnull
   public static IndexedLookupTableAssetMap<String, EntityStatType> getAssetMap() {
      return getAssetStore().getAssetMap();
   }

   @Override
   public String getId() {
      return this.id;
   }
}
