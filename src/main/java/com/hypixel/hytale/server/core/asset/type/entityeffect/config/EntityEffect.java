package com.hypixel.hytale.server.core.asset.type.entityeffect.config;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.codecs.EnumCodec;

import javax.annotation.Nonnull;

/**
 * An effect asset that can be applied to an entity for a duration, or without end.
 */
public class EntityEffect implements JsonAssetWithMap<String, IndexedLookupTableAssetMap<String, EntityEffect>> {
   public static final AssetBuilderCodec<String, EntityEffect> CODEC = AssetBuilderCodec.builder(
         EntityEffect.class,
         EntityEffect::new,
         Codec.STRING,
         (effect, id) -> effect.id = id,
         effect -> effect.id,
         (effect, data) -> effect.data = data,
         effect -> effect.data
      )
      .appendInherited(new KeyedCodec<>("Duration", Codec.FLOAT), (effect, d) -> effect.duration = d, effect -> effect.duration, (effect, parent) -> effect.duration = parent.duration)
      .add()
      .appendInherited(new KeyedCodec<>("Infinite", Codec.BOOLEAN), (effect, b) -> effect.infinite = b, effect -> effect.infinite, (effect, parent) -> effect.infinite = parent.infinite)
      .add()
      .appendInherited(
         new KeyedCodec<>("OverlapBehavior", new EnumCodec<>(OverlapBehavior.class)),
         (effect, b) -> effect.overlapBehavior = b,
         effect -> effect.overlapBehavior,
         (effect, parent) -> effect.overlapBehavior = parent.overlapBehavior
      )
      .add()
      .build();
   private static AssetStore<String, EntityEffect, IndexedLookupTableAssetMap<String, EntityEffect>> ASSET_STORE;
   protected String id;
   protected AssetExtraInfo.Data data;
   protected float duration;
   protected boolean infinite;
   @Nonnull
   protected OverlapBehavior overlapBehavior = OverlapBehavior.IGNORE;

   protected EntityEffect() {
   }

   @Nonnull
   @SuppressWarnings("unchecked")
   public static AssetStore<String, EntityEffect, IndexedLookupTableAssetMap<String, EntityEffect>> getAssetStore() {
      if (ASSET_STORE == null) {
         ASSET_STORE = AssetRegistry.getAssetStore(EntityEffect.class);
      }

      return ASSET_STORE;
   }

   @Nonnull
   public static IndexedLookupTableAssetMap<String, EntityEffect> getAssetMap() {
      return getAssetStore().getAssetMap();
   }

   @Override
   public String getId() {
      return this.id;
   }

   public float getDuration() {
      return this.duration;
   }

   public boolean isInfinite() {
      return this.infinite;
   }

   @Nonnull
   public OverlapBehavior getOverlapBehavior() {
      return this.overlapBehavior;
   }
}
