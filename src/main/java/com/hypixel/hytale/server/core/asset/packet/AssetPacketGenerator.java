/*
 * Declares the three packets a store's assets reach clients through. HytaleAssetStore calls the
 * update and remove methods with a fresh AssetUpdateQuery on each change.
 */
package com.hypixel.hytale.server.core.asset.packet;

import com.hypixel.hytale.assetstore.AssetMap;
import com.hypixel.hytale.assetstore.AssetUpdateQuery;
import com.hypixel.hytale.assetstore.JsonAsset;
import com.hypixel.hytale.protocol.ToClientPacket;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Turns the assets of one store into the packets that give clients the whole table on join and its later changes.
 */
public abstract class AssetPacketGenerator<K, T extends JsonAsset<K>, M extends AssetMap<K, T>> {
   @Nonnull
   public abstract ToClientPacket generateInitPacket(@Nonnull M assetMap, @Nonnull Map<K, T> assets);

   @Nonnull
   public abstract ToClientPacket generateUpdatePacket(@Nonnull M assetMap, @Nonnull Map<K, T> loadedAssets, @Nonnull AssetUpdateQuery query);

   @Nonnull
   public abstract ToClientPacket generateRemovePacket(@Nonnull M assetMap, @Nonnull Set<K> removed, @Nonnull AssetUpdateQuery query);
}
