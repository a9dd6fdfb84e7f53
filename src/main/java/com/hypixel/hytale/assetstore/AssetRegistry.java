/*
 * Keeps process-wide static state shared by every AssetStore: a map from asset class to its one
 * store, a table from tag name to number with its counter, and the read-write lock under which
 * stores change their maps. The store map and the tag table are concurrent maps and the counter is
 * atomic. Registration and tag lookups can therefore come from any thread without holding
 * ASSET_LOCK.
 */
package com.hypixel.hytale.assetstore;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nonnull;

/**
 * Every registered asset store, by its asset class, and the numbers given to asset tags. Stores change their
 * assets under the write lock of {@link #ASSET_LOCK}; a reader that needs several stores in one consistent state
 * holds its read lock.
 */
public final class AssetRegistry {
   public static final ReentrantReadWriteLock ASSET_LOCK = new ReentrantReadWriteLock();
   private static final Map<Class<?>, AssetStore<?, ?, ?>> STORES = new ConcurrentHashMap<>();
   private static final Map<String, Integer> TAG_INDEXES = new ConcurrentHashMap<>();
   private static final AtomicInteger NEXT_TAG_INDEX = new AtomicInteger();

   private AssetRegistry() {
   }

   /**
    * Registers the store under its asset class; a second store for the same class is refused.
    */
   @Nonnull
   public static <S extends AssetStore<?, ?, ?>> S register(@Nonnull S store) {
      // putIfAbsent checks and inserts in one step, so two threads registering stores for the same
      // class cannot both succeed.
      if (STORES.putIfAbsent(store.getAssetClass(), store) != null) {
         throw new IllegalStateException("An asset store for " + store.getAssetClass().getName() + " is already registered");
      }

      return store;
   }

   /**
    * Removes the store if it is the one registered for its class.
    */
   public static void unregister(@Nonnull AssetStore<?, ?, ?> store) {
      // The two-argument remove leaves a different store that is registered for the same class in
      // place.
      STORES.remove(store.getAssetClass(), store);
   }

   /**
    * The store of the asset class; callers give it the map type they registered it with.
    */
   @SuppressWarnings("rawtypes")
   @Nonnull
   public static <K, T extends JsonAsset<K>> AssetStore getAssetStore(@Nonnull Class<T> assetClass) {
      AssetStore<?, ?, ?> store = STORES.get(assetClass);
      if (store == null) {
         throw new IllegalStateException("No asset store is registered for " + assetClass.getName());
      }

      return store;
   }

   @Nonnull
   public static Collection<AssetStore<?, ?, ?>> getStores() {
      // Returns a snapshot copy, so callers can iterate it while stores are registered or removed.
      return List.copyOf(STORES.values());
   }

   /**
    * The number of the tag, given the first time it is asked for and the same for the whole run.
    */
   public static int getOrCreateTagIndex(@Nonnull String tag) {
      // computeIfAbsent advances the counter only for a new tag, so each tag gets exactly one
      // number. Example: the first tag asked for gets 0, the next new tag gets 1, and asking for
      // the first tag again still gives 0.
      return TAG_INDEXES.computeIfAbsent(tag, t -> NEXT_TAG_INDEX.getAndIncrement());
   }
}
