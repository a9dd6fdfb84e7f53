/*
 * Declares the lookups and changes that an AssetStore relies on for its assets. Readers get an
 * asset, its source file and its pack key by asset key. The protected putAll and remove are called
 * by the owning store only while it holds the write lock of AssetRegistry.ASSET_LOCK, so a reader
 * holding the read lock sees whole batches.
 */
package com.hypixel.hytale.assetstore;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The assets of one store by key, with the file and the asset pack each one was loaded from. Only the owning
 * {@link AssetStore} changes it, under {@link AssetRegistry#ASSET_LOCK}.
 */
public abstract class AssetMap<K, T extends JsonAsset<K>> {
   /**
    * Null when no asset has the key.
    */
   @Nullable
   public abstract T getAsset(@Nonnull K key);

   /**
    * A read-only view of every asset by key.
    */
   @Nonnull
   public abstract Map<K, T> getAssetMap();

   /**
    * The file the asset was read from, or null for an asset that came from no file (for example one written inline
    * inside another asset).
    */
   @Nullable
   public abstract Path getPath(@Nonnull K key);

   /**
    * The key of the asset pack the asset was loaded from, or null for an unknown key.
    */
   @Nullable
   public abstract String getAssetPack(@Nonnull K key);

   /**
    * Adds or replaces the assets; {@code paths} holds the files of those that came from one.
    */
   protected abstract void putAll(@Nonnull String packKey, @Nonnull Map<K, T> assets, @Nonnull Map<K, Path> paths);

   /**
    * Removes the keys and returns those that were present.
    */
   @Nonnull
   protected abstract Set<K> remove(@Nonnull Set<K> keys);
}
