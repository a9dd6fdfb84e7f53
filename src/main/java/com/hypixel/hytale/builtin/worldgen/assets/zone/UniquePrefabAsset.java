/*
 * Defines a JSON asset that lists the zone placements of a unique prefab and is stored in a shared
 * map keyed by string id. The codec fills id and extra data from the asset loader and reads a
 * Zones array that a child asset can inherit from its parent. getAssetStore and getZones expose
 * the store and the decoded memberships.
 */
package com.hypixel.hytale.builtin.worldgen.assets.zone;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class UniquePrefabAsset implements JsonAssetWithMap<String, DefaultAssetMap<String, UniquePrefabAsset>> {
   /**
    * One static map shared by every instance and lookup of this asset type.
    */
   public static final DefaultAssetMap<String, UniquePrefabAsset> ASSET_MAP = new DefaultAssetMap<>();
   /**
    * If a child omits Zones, the inherit step assigns the parent's array itself, so parent and
    * child share one array object; a child that gives Zones replaces the list entirely.
    */
   public static final AssetBuilderCodec<String, UniquePrefabAsset> CODEC = AssetBuilderCodec.builder(
         UniquePrefabAsset.class,
         UniquePrefabAsset::new,
         Codec.STRING,
         (asset, key) -> asset.id = key,
         asset -> asset.id,
         (asset, data) -> asset.data = data,
         asset -> asset.data
      )
      .appendInherited(
         new KeyedCodec<>("Zones", new ArrayCodec<>(UniquePrefabZoneMembership.CODEC, UniquePrefabZoneMembership[]::new)),
         (asset, zones) -> asset.zones = zones,
         asset -> asset.zones,
         (asset, parent) -> asset.zones = parent.zones
      )
      .documentation(
         "The inherited zone placements. An explicit array replaces all inherited memberships. Repeated parents declare separate occurrences."
      )
      .add()
      .build();
   private String id = "";
   @Nullable
   private AssetExtraInfo.Data data;
   /**
    * Empty array by default, so an asset without Zones yields zero memberships instead of null.
    */
   private UniquePrefabZoneMembership[] zones = new UniquePrefabZoneMembership[0];

   @Nonnull
   public static AssetStore<String, UniquePrefabAsset, DefaultAssetMap<String, UniquePrefabAsset>> getAssetStore() {
      // Returns whatever store AssetRegistry holds for this class.
      return AssetRegistry.getAssetStore(UniquePrefabAsset.class);
   }

   @Nonnull
   @Override
   public String getId() {
      return this.id;
   }

   @Nonnull
   public UniquePrefabZoneMembership[] getZones() {
      // Returns the internal array without copying, so writes through it change this asset and any
      // inheriting asset that shares the same array.
      return this.zones;
   }
}
