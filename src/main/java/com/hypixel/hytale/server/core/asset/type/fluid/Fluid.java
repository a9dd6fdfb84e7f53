package com.hypixel.hytale.server.core.asset.type.fluid;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;

import javax.annotation.Nonnull;

/**
 * A fluid asset; world generation refers to fluids by their index in this store.
 */
public class Fluid implements JsonAssetWithMap<String, IndexedLookupTableAssetMap<String, Fluid>> {
   public static final AssetBuilderCodec<String, Fluid> CODEC = AssetBuilderCodec.builder(
         Fluid.class, Fluid::new, Codec.STRING, (fluid, id) -> fluid.id = id, fluid -> fluid.id, (fluid, data) -> fluid.data = data, fluid -> fluid.data
      )
      .build();
   protected String id;
   protected AssetExtraInfo.Data data;

   @Nonnull
   public static AssetStore<String, Fluid, IndexedLookupTableAssetMap<String, Fluid>> getAssetStore() {
      return AssetRegistry.getAssetStore(Fluid.class);
   }

   @Nonnull
   public static IndexedLookupTableAssetMap<String, Fluid> getAssetMap() {
      return getAssetStore().getAssetMap();
   }

   @Override
   public String getId() {
      return this.id;
   }
}
