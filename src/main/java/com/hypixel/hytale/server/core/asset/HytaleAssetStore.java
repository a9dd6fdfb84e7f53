package com.hypixel.hytale.server.core.asset;

import com.hypixel.hytale.assetstore.AssetMap;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.event.EventBus;
import com.hypixel.hytale.server.core.HytaleServer;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The server's asset store: its events go to the server's event bus and its files are loaded from the asset pack by
 * {@link AssetModule}.
 */
public class HytaleAssetStore<K, T extends JsonAssetWithMap<K, M>, M extends AssetMap<K, T>> extends AssetStore<K, T, M> {
   protected HytaleAssetStore(@Nonnull HytaleAssetStore.Builder builder) {
      super(builder);
   }

   @Nonnull
   public static <K, T extends JsonAssetWithMap<K, M>, M extends AssetMap<K, T>> HytaleAssetStore.Builder builder(@Nonnull Class<T> assetClass, @Nonnull M assetMap) {
      return new HytaleAssetStore.Builder(assetClass, assetMap);
   }

   @Nonnull
   @Override
   protected EventBus getEventBus() {
      return HytaleServer.get().getEventBus();
   }

   /**
    * Sends assets changed outside a load to the connected players. Players join through the universe, which this
    * build does not have yet, so there is nobody to send to and nothing is done.
    */
   public void broadcastUpdate(@Nonnull Map<K, T> updated) {
   }

   public static class Builder extends AssetStore.Builder {
      protected Builder(@Nonnull Class<?> assetClass, @Nonnull AssetMap<?, ?> assetMap) {
         super(assetClass, assetMap);
      }

      @Nonnull
      @Override
      public HytaleAssetStore<?, ?, ?> build() {
         return new HytaleAssetStore<>(this);
      }
   }
}
