/*
 * Declares the environment asset type. Its codec reads only the id and the asset data, and both
 * store accessors go to AssetRegistry on every call.
 */
package com.hypixel.hytale.server.core.asset.type.environment.config;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;

import javax.annotation.Nonnull;

/**
 * An environment asset (the ambience of a region); world generation stores environments by their
 * index in this store.
 */
public class Environment implements JsonAssetWithMap<String, IndexedLookupTableAssetMap<String, Environment>> {
   /**
    * No keys are appended, so an environment decoded here holds only its id and the extra data the
    * asset store attaches.
    */
   public static final AssetBuilderCodec<String, Environment> CODEC = AssetBuilderCodec.builder(
         Environment.class,
         Environment::new,
         Codec.STRING,
         (environment, id) -> environment.id = id,
         environment -> environment.id,
         (environment, data) -> environment.data = data,
         environment -> environment.data
      )
      .build();
   protected String id;
   protected AssetExtraInfo.Data data;

   @Nonnull
   public static AssetStore<String, Environment, IndexedLookupTableAssetMap<String, Environment>> getAssetStore() {
      // Unlike BlockType, the store is not cached, so every call is a registry lookup.
      return AssetRegistry.getAssetStore(Environment.class);
   }

   @Nonnull
   public static IndexedLookupTableAssetMap<String, Environment> getAssetMap() {
      return getAssetStore().getAssetMap();
   }

   @Override
   public String getId() {
      return this.id;
   }
}
