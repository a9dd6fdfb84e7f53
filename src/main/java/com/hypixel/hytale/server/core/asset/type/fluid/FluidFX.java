/*
 * Declares the fluid effects asset type, which decodes only the id and the asset data.
 * Fluid.getFluidFXIndex resolves fluid effect ids against this map and uses 0 when a fluid has
 * none.
 */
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
 * How a fluid looks and feels from inside (fog, tint, movement), drawn by the client. Index 0 is {@link #EMPTY}, the
 * effects of no fluid.
 */
public class FluidFX implements JsonAssetWithMap<String, IndexedLookupTableAssetMap<String, FluidFX>> {
   /**
    * No keys are appended, so this codec reads none of the effect's own settings.
    */
   public static final AssetBuilderCodec<String, FluidFX> CODEC = AssetBuilderCodec.builder(
         FluidFX.class, FluidFX::new, Codec.STRING, (fx, id) -> fx.id = id, fx -> fx.id, (fx, data) -> fx.data = data, fx -> fx.data
      )
      .build();
   @Nonnull
   public static final FluidFX EMPTY = new FluidFX("Empty");
   protected String id;
   protected AssetExtraInfo.Data data;

   protected FluidFX() {
   }

   /**
    * Only EMPTY uses this constructor, so EMPTY has an id and no asset data.
    */
   private FluidFX(@Nonnull String id) {
      this.id = id;
   }

   @Nonnull
   @SuppressWarnings("unchecked")
   public static AssetStore<String, FluidFX, IndexedLookupTableAssetMap<String, FluidFX>> getAssetStore() {
      // The store is looked up on every call, and nothing is cached.
      return AssetRegistry.getAssetStore(FluidFX.class);
   }

   @Nonnull
   public static IndexedLookupTableAssetMap<String, FluidFX> getAssetMap() {
      return getAssetStore().getAssetMap();
   }

   @Override
   public String getId() {
      return this.id;
   }
}
