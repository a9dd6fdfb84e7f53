/*
 * Carries an event for one asset type naming the keys taken out of, or replaced in, its map, sent
 * once the map has changed.
 */
package com.hypixel.hytale.assetstore.event;

import com.hypixel.hytale.assetstore.AssetMap;
import com.hypixel.hytale.assetstore.JsonAsset;
import com.hypixel.hytale.event.IEvent;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Assets of one type were removed, or replaced by their store's placeholders. Dispatched with the asset class as key,
 * after the map has changed.
 */
public class RemovedAssetsEvent<K, T extends JsonAsset<K>, M extends AssetMap<K, T>> implements IEvent<Class<T>> {
   @Nonnull
   private final Class<T> assetClass;
   /**
    * The keys as they were reported to the event. The assets themselves are no longer given here.
    */
   @Nonnull
   private final Set<K> removedAssets;

   public RemovedAssetsEvent(@Nonnull Class<T> assetClass, @Nonnull Set<K> removedAssets) {
      this.assetClass = assetClass;
      this.removedAssets = removedAssets;
   }

   @Nonnull
   public Set<K> getRemovedAssets() {
      return this.removedAssets;
   }

   @Nonnull
   @Override
   public String toString() {
      // Prints every removed key, unlike the loaded event, which prints only a count.
      return "RemovedAssetsEvent{" + this.assetClass.getSimpleName() + ", " + this.removedAssets + "}";
   }
}
