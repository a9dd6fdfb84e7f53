/*
 * Extends the generic asset store so that its events use the server's bus, and so that asset
 * changes reach players when a packet generator is set. Loads and broadcastUpdate send an update
 * packet. removeAssets builds a remove packet before delegating and sends it only if something was
 * removed. Both paths go to every player in Universe, and they do nothing when no universe exists
 * or no player is joined.
 */
package com.hypixel.hytale.server.core.asset;

import com.hypixel.hytale.assetstore.AssetMap;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.AssetUpdateQuery;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.event.EventBus;
import com.hypixel.hytale.protocol.ToClientPacket;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.packet.AssetPacketGenerator;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The server's asset store: its events go to the server's event bus and its files are loaded from the asset pack by
 * {@link AssetModule}. A store with a packet generator sends its changes to the joined players.
 */
public class HytaleAssetStore<K, T extends JsonAssetWithMap<K, M>, M extends AssetMap<K, T>> extends AssetStore<K, T, M> {
   @Nullable
   protected final AssetPacketGenerator<K, T, M> packetGenerator;

   @SuppressWarnings("unchecked")
   protected HytaleAssetStore(@Nonnull HytaleAssetStore.Builder builder) {
      super(builder);
      // The builder holds the generator with wildcard types, so this unchecked cast relies on the
      // generator being built for the same K, T and M as the store.
      this.packetGenerator = (AssetPacketGenerator<K, T, M>)builder.packetGenerator;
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

   @Override
   protected void onLoaded(@Nonnull Map<K, T> loaded) {
      // Every loaded batch goes straight to the players through broadcastUpdate.
      this.broadcastUpdate(loaded);
   }

   /**
    * Sends the store's update packet for the assets to the joined players; a store without a packet generator sends
    * nothing.
    */
   public void broadcastUpdate(@Nonnull Map<K, T> updated) {
      if (this.packetGenerator != null && hasPlayers()) {
         // The generator receives the whole asset map along with the changed entries.
         broadcast(this.packetGenerator.generateUpdatePacket(this.assetMap, updated, new AssetUpdateQuery()));
      }
   }

   /**
    * Also sends the store's remove packet to the joined players, made before the removal while the keys are still
    * in the map.
    */
   @Nonnull
   @Override
   public Set<K> removeAssets(@Nonnull Collection<K> keys) {
      ToClientPacket packet = null;
      if (this.packetGenerator != null && hasPlayers()) {
         // Keeps only the requested keys that the map holds, because unknown keys have no asset
         // pack.
         Set<K> present = new LinkedHashSet<>();

         for (K key : keys) {
            if (this.assetMap.getAssetPack(key) != null) {
               present.add(key);
            }
         }

         packet = this.packetGenerator.generateRemovePacket(this.assetMap, present, new AssetUpdateQuery());
      }

      // Removing first and sending after means players hear of a removal only when one took place.
      Set<K> removed = super.removeAssets(keys);
      if (packet != null && !removed.isEmpty()) {
         broadcast(packet);
      }

      return removed;
   }

   private static boolean hasPlayers() {
      Universe universe = Universe.get();
      // Before the universe exists, and during asset loading, this is false, so no packet is
      // built.
      return universe != null && !universe.getPlayers().isEmpty();
   }

   private static void broadcast(@Nonnull ToClientPacket packet) {
      for (PlayerRef player : Universe.get().getPlayers()) {
         // The same packet object is written to every player's handler.
         player.getPacketHandler().write(packet);
      }
   }

   public static class Builder extends AssetStore.Builder {
      @Nullable
      protected AssetPacketGenerator<?, ?, ?> packetGenerator;

      protected Builder(@Nonnull Class<?> assetClass, @Nonnull AssetMap<?, ?> assetMap) {
         super(assetClass, assetMap);
      }

      /**
       * Makes the packets that send the store's assets to players as they change.
       */
      @Nonnull
      public HytaleAssetStore.Builder setPacketGenerator(@Nonnull AssetPacketGenerator<?, ?, ?> packetGenerator) {
         this.packetGenerator = packetGenerator;
         return this;
      }

      @Nonnull
      @Override
      public HytaleAssetStore<?, ?, ?> build() {
         return new HytaleAssetStore<>(this);
      }
   }
}
