package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;

import javax.annotation.Nonnull;

/**
 * An item asset: what an item stack holds, by its id.
 */
public class Item implements JsonAssetWithMap<String, IndexedLookupTableAssetMap<String, Item>> {
   public static final AssetBuilderCodec<String, Item> CODEC = AssetBuilderCodec.builder(
         Item.class, Item::new, Codec.STRING, (item, id) -> item.id = id, item -> item.id, (item, data) -> item.data = data, item -> item.data
      )
      .build();
   private static AssetStore<String, Item, IndexedLookupTableAssetMap<String, Item>> ASSET_STORE;
   protected String id;
   protected AssetExtraInfo.Data data;
   /** Set only on the placeholder for an id with no loaded item. */
   protected boolean unknown;

   protected Item() {
   }

   @Nonnull
   @SuppressWarnings("unchecked")
   public static AssetStore<String, Item, IndexedLookupTableAssetMap<String, Item>> getAssetStore() {
      if (ASSET_STORE == null) {
         ASSET_STORE = AssetRegistry.getAssetStore(Item.class);
      }

      return ASSET_STORE;
   }

   @Nonnull
   public static IndexedLookupTableAssetMap<String, Item> getAssetMap() {
      return getAssetStore().getAssetMap();
   }

   /** A placeholder for an id with no loaded item; it carries nothing but its id. */
   @Nonnull
   public static Item getUnknownFor(@Nonnull String id) {
      Item item = new Item();
      item.id = id;
      item.unknown = true;
      return item;
   }

   @Override
   public String getId() {
      return this.id;
   }
}
