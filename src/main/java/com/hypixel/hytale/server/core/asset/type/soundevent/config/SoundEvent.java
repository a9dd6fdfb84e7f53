/*
 * Defines sound event assets that CODEC decodes into an indexed lookup table store; besides the
 * id, only the channel count is read from the asset body. Channels is inherited from a parent
 * asset when the child omits it, and it must lie between 1 and 2. The store is fetched from
 * AssetRegistry on every call rather than kept in a field.
 */
package com.hypixel.hytale.server.core.asset.type.soundevent.config;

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
import com.hypixel.hytale.codec.validation.Validators;

import javax.annotation.Nonnull;

/**
 * A sound event asset, played by the client; packets refer to it by its index in the asset map.
 */
public class SoundEvent implements JsonAssetWithMap<String, IndexedLookupTableAssetMap<String, SoundEvent>> {
   public static final AssetBuilderCodec<String, SoundEvent> CODEC = AssetBuilderCodec.builder(
         SoundEvent.class,
         SoundEvent::new,
         Codec.STRING,
         (event, id) -> event.id = id,
         event -> event.id,
         (event, data) -> event.data = data,
         event -> event.data
      )
      .appendInherited(new KeyedCodec<>("Channels", Codec.INTEGER), (event, i) -> event.channels = i, event -> event.channels, (event, parent) -> event.channels = parent.channels)
      .addValidator(Validators.range(1, 2))
      .documentation("The number of audio channels of the sound files: 1 (mono) or 2 (stereo).")
      .add()
      .build();
   /**
    * Built around getAssetStore as a method reference, so creating it fetches no store.
    */
   public static final ValidatorCache<String> VALIDATOR_CACHE = new ValidatorCache<>(new AssetKeyValidator<>(SoundEvent::getAssetStore));
   protected String id;
   protected AssetExtraInfo.Data data;
   /**
    * Defaults to 1, so an asset with no Channels key and no parent value is treated as mono.
    */
   protected int channels = 1;

   protected SoundEvent() {
   }

   @Nonnull
   @SuppressWarnings("unchecked")
   public static AssetStore<String, SoundEvent, IndexedLookupTableAssetMap<String, SoundEvent>> getAssetStore() {
      return AssetRegistry.getAssetStore(SoundEvent.class);
   }

   @Nonnull
   public static IndexedLookupTableAssetMap<String, SoundEvent> getAssetMap() {
      // Each call fetches the store anew and returns its map.
      return getAssetStore().getAssetMap();
   }

   @Override
   public String getId() {
      return this.id;
   }

   /**
    * Always 1 or 2 for an asset that passed validation.
    */
   public int getChannels() {
      return this.channels;
   }
}
