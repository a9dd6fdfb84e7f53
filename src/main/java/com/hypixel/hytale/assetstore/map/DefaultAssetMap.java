/*
 * Keeps three parallel tables (assets, file paths, pack names) under one case-insensitive hash
 * strategy. A change first copies the current State, edits the copy, and publishes it with a
 * single volatile write. Lookups read that field once, so they need no locks. The key strategy's
 * cached hashes are added when assets are put and dropped when they are removed.
 */
package com.hypixel.hytale.assetstore.map;

import com.hypixel.hytale.assetstore.AssetMap;
import com.hypixel.hytale.assetstore.JsonAsset;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenCustomHashMap;

import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An asset map whose String keys ignore letter case ("Stone" finds "stone"). Changes copy the tables and swap
 * them in, so readers on other threads always see one whole state without locking.
 */
public class DefaultAssetMap<K, T extends JsonAsset<K>> extends AssetMap<K, T> {
   /**
    * Shared by every table, including each copied State, so all three match keys the same way.
    */
   protected final CaseInsensitiveHashStrategy<K> strategy = CaseInsensitiveHashStrategy.caching();
   /**
    * Replaced as a whole on every change and never edited in place once published.
    */
   @Nonnull
   private volatile DefaultAssetMap.State<K, T> state = new DefaultAssetMap.State<>(
      new Object2ObjectOpenCustomHashMap<>(this.strategy), new Object2ObjectOpenCustomHashMap<>(this.strategy),
      new Object2ObjectOpenCustomHashMap<>(this.strategy)
   );

   @Nullable
   @Override
   public T getAsset(@Nonnull K key) {
      return this.state.assets.get(key);
   }

   @Nonnull
   @Override
   public Map<K, T> getAssetMap() {
      // A read-only view of the State current at the call. Later changes publish a new State and
      // do not show up in a view taken earlier.
      return Collections.unmodifiableMap(this.state.assets);
   }

   @Nullable
   @Override
   public Path getPath(@Nonnull K key) {
      return this.state.paths.get(key);
   }

   @Nullable
   @Override
   public String getAssetPack(@Nonnull K key) {
      return this.state.packs.get(key);
   }

   @Override
   protected void putAll(@Nonnull String packKey, @Nonnull Map<K, T> assets, @Nonnull Map<K, Path> paths) {
      // Concurrent calls each copy the same old State, and the last write wins. Subclasses
      // serialise callers, as IndexedLookupTableAssetMap does with synchronized.
      DefaultAssetMap.State<K, T> next = this.state.copy(this.strategy);

      for (Map.Entry<K, T> entry : assets.entrySet()) {
         K key = entry.getKey();
         // Done before the key enters the copied tables, so its hash is ready when the put needs
         // it.
         this.strategy.cacheHash(key);
         // A key differing only by case replaces the old entry, which is dropped first so the new spelling is kept.
         next.assets.remove(key);
         next.assets.put(key, entry.getValue());
         // The pack is always overwritten, so a key reloaded from another pack moves to that pack.
         next.packs.put(key, packKey);
         Path path = paths.get(key);
         if (path != null) {
            next.paths.put(key, path);
         } else {
            // An asset loaded without a path loses any path left from an earlier load, so getPath
            // never returns a file that no longer backs it.
            next.paths.remove(key);
         }
      }

      this.state = next;
   }

   @Nonnull
   @Override
   protected Set<K> remove(@Nonnull Set<K> keys) {
      // Like putAll, this builds a full copy. Keys that are not present are skipped and left out
      // of the result.
      DefaultAssetMap.State<K, T> next = this.state.copy(this.strategy);
      Set<K> removed = new HashSet<>();

      for (K key : keys) {
         T asset = next.assets.remove(key);
         if (asset != null) {
            // Reports the stored asset's own id, not the key that was passed. Removing "STONE"
            // when "stone" is stored returns {"stone"}.
            removed.add(asset.getId());
            next.paths.remove(key);
            next.packs.remove(key);
            this.strategy.uncacheHash(key);
            // Both spellings are uncached, because the key passed and the stored id can differ in
            // case.
            this.strategy.uncacheHash(asset.getId());
         }
      }

      this.state = next;
      return removed;
   }

   /**
    * The three tables always share the same key set for assets, except that paths may lack keys
    * that had none.
    */
   private record State<K, T>(
      @Nonnull Object2ObjectOpenCustomHashMap<K, T> assets,
      @Nonnull Object2ObjectOpenCustomHashMap<K, Path> paths,
      @Nonnull Object2ObjectOpenCustomHashMap<K, String> packs
   ) {
      @Nonnull
      DefaultAssetMap.State<K, T> copy(@Nonnull CaseInsensitiveHashStrategy<K> strategy) {
         // Shallow copy: the assets, paths and pack names themselves are shared between the old
         // and new State.
         return new DefaultAssetMap.State<>(
            new Object2ObjectOpenCustomHashMap<>(this.assets, strategy),
            new Object2ObjectOpenCustomHashMap<>(this.paths, strategy),
            new Object2ObjectOpenCustomHashMap<>(this.packs, strategy)
         );
      }
   }
}
