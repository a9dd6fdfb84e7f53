/*
 * Carries an event for one asset type, sent after a load: the class, the whole asset map, and the
 * assets just loaded.
 */
package com.hypixel.hytale.assetstore.event;

import com.hypixel.hytale.assetstore.AssetMap;
import com.hypixel.hytale.assetstore.JsonAsset;
import com.hypixel.hytale.event.IEvent;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Assets of one type were added or replaced. Dispatched with the asset class as key, after the assets are in the map.
 */
public class LoadedAssetsEvent<K, T extends JsonAsset<K>, M extends AssetMap<K, T>> implements IEvent<Class<T>> {
   @Nonnull
   private final Class<T> assetClass;
   /**
    * The live map after the load. It holds assets from earlier loads too, not only those in
    * getLoadedAssets.
    */
   @Nonnull
   private final M assetMap;
   @Nonnull
   private final Map<K, T> loadedAssets;

   public LoadedAssetsEvent(@Nonnull Class<T> assetClass, @Nonnull M assetMap, @Nonnull Map<K, T> loadedAssets) {
      this.assetClass = assetClass;
      this.assetMap = assetMap;
      this.loadedAssets = loadedAssets;
   }

   @Nonnull
   public M getAssetMap() {
      return this.assetMap;
   }

   /**
    * The assets of this load only, by key.
    */
   @Nonnull
   public Map<K, T> getLoadedAssets() {
      return this.loadedAssets;
   }

   @Nonnull
   @Override
   public String toString() {
      // Shows only the type name and the count, so large loads do not flood the log.
      return "LoadedAssetsEvent{" + this.assetClass.getSimpleName() + ", " + this.loadedAssets.size() + " assets}";
   }
}
