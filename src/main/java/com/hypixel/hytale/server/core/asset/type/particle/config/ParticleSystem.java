/*
 * Defines particle system assets whose codec reads only the id from the asset key and the store's
 * extra info, decoding no keys of the asset body. The store is fetched from AssetRegistry on every
 * getAssetStore call, with no cached field.
 */
package com.hypixel.hytale.server.core.asset.type.particle.config;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetKeyValidator;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.validation.ValidatorCache;

import javax.annotation.Nonnull;

/**
 * A particle system asset, played by the client; the server refers to it by id.
 */
public class ParticleSystem implements JsonAssetWithMap<String, DefaultAssetMap<String, ParticleSystem>> {
   public static final AssetBuilderCodec<String, ParticleSystem> CODEC = AssetBuilderCodec.builder(
         ParticleSystem.class,
         ParticleSystem::new,
         Codec.STRING,
         (system, id) -> system.id = id,
         system -> system.id,
         (system, data) -> system.data = data,
         system -> system.data
      )
      .build();
   /**
    * The validator cache receives getAssetStore as a method reference, so the store is looked up
    * only when the cache calls it.
    */
   public static final ValidatorCache<String> VALIDATOR_CACHE = new ValidatorCache<>(new AssetKeyValidator<>(ParticleSystem::getAssetStore));
   protected String id;
   protected AssetExtraInfo.Data data;

   /**
    * Used by CODEC through ParticleSystem::new, and the codec's setters fill the fields.
    */
   protected ParticleSystem() {
   }

   @Nonnull
   @SuppressWarnings("unchecked")
   public static AssetStore<String, ParticleSystem, DefaultAssetMap<String, ParticleSystem>> getAssetStore() {
      return AssetRegistry.getAssetStore(ParticleSystem.class);
   }

   @Override
   public String getId() {
      return this.id;
   }
}
