/*
 * Extends the case-insensitive map with a key-to-index map and an array indexed by those numbers.
 * putAll and remove are synchronized. Each builds new copies of both structures and publishes them
 * after the parent has published its own State. Indexes come from the nextIndex counter, which
 * only ever grows. A reload keeps an asset's old index, and a removal leaves a null slot in the
 * array.
 */
package com.hypixel.hytale.assetstore.map;

import com.hypixel.hytale.assetstore.JsonAsset;

import it.unimi.dsi.fastutil.objects.Object2IntOpenCustomHashMap;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.function.IntFunction;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An asset map that also gives every key a stable int index, handed out in load order, so packets can name assets
 * by number. An unknown key has the index {@link Integer#MIN_VALUE}. A removed key loses its index; the number is
 * not handed out again.
 */
public class IndexedLookupTableAssetMap<K, T extends JsonAsset<K>> extends DefaultAssetMap<K, T> {
   @Nonnull
   private final IntFunction<T[]> arrayProvider;
   /**
    * Starts empty. Unknown keys read as Integer.MIN_VALUE through the default set in newIndexMap.
    */
   @Nonnull
   private volatile Object2IntOpenCustomHashMap<K> indexes = newIndexMap(null, this.strategy);
   /**
    * Can be longer than nextIndex. The slots past it are null.
    */
   @Nonnull
   private volatile T[] table;
   /**
    * Also the count of indexes ever handed out, removed ones included.
    */
   private volatile int nextIndex;

   public IndexedLookupTableAssetMap(@Nonnull IntFunction<T[]> arrayProvider) {
      this.arrayProvider = arrayProvider;
      this.table = arrayProvider.apply(0);
   }

   public int getIndex(@Nonnull K key) {
      // Returns Integer.MIN_VALUE for keys never loaded or already removed. Case is ignored, as
      // for the asset lookup.
      return this.indexes.getInt(key);
   }

   /**
    * The asset at the index, or null for an index that no loaded asset has.
    */
   @Nullable
   public T getAsset(int index) {
      // Read once into a local, so the bounds check and the element read use the same array even
      // if a change swaps it meanwhile.
      T[] table = this.table;
      return index >= 0 && index < table.length ? table[index] : null;
   }

   /**
    * One past the highest index handed out so far: the size of a client's lookup table.
    */
   public int getNextIndex() {
      return this.nextIndex;
   }

   @Override
   protected synchronized void putAll(@Nonnull String packKey, @Nonnull Map<K, T> assets, @Nonnull Map<K, Path> paths) {
      Object2IntOpenCustomHashMap<K> nextIndexes = newIndexMap(this.indexes, this.strategy);
      int next = this.nextIndex;
      // The array grows so every asset could get a new index. Example: nextIndex 3 and two assets
      // gives length 5, even if only one index turns out new.
      T[] nextTable = Arrays.copyOf(this.table, Math.max(this.table.length, next + assets.size()));

      for (Map.Entry<K, T> entry : assets.entrySet()) {
         int index = nextIndexes.getInt(entry.getKey());
         if (index == Integer.MIN_VALUE) {
            // Example: with nextIndex 3, a new key gets 3 and nextIndex becomes 4. A key already
            // indexed, say at 1, keeps 1 and only has its slot replaced.
            index = next++;
            nextIndexes.put(entry.getKey(), index);
         }

         nextTable[index] = entry.getValue();
      }

      // The parent publishes its key tables first. Index lookups switch to the new table and
      // indexes only after that.
      super.putAll(packKey, assets, paths);
      this.table = nextTable;
      this.indexes = nextIndexes;
      this.nextIndex = next;
   }

   @Nonnull
   @Override
   protected synchronized Set<K> remove(@Nonnull Set<K> keys) {
      Object2IntOpenCustomHashMap<K> nextIndexes = newIndexMap(this.indexes, this.strategy);
      T[] nextTable = this.table.clone();

      for (K key : keys) {
         // Clearing the slot while nextIndex stays the same means the freed number is never handed
         // out again.
         int index = nextIndexes.removeInt(key);
         if (index != Integer.MIN_VALUE) {
            nextTable[index] = null;
         }
      }

      // The returned set comes from the parent, so it holds stored ids of the assets that were
      // actually present.
      Set<K> removed = super.remove(keys);
      this.table = nextTable;
      this.indexes = nextIndexes;
      return removed;
   }

   @Nonnull
   private static <K> Object2IntOpenCustomHashMap<K> newIndexMap(@Nullable Object2IntOpenCustomHashMap<K> from, @Nonnull CaseInsensitiveHashStrategy<K> strategy) {
      Object2IntOpenCustomHashMap<K> map = from == null ? new Object2IntOpenCustomHashMap<>(strategy) : new Object2IntOpenCustomHashMap<>(from, strategy);
      // Set on every map built here, copies included. Without it getInt returns 0 for unknown
      // keys, and putAll would write them into index 0.
      map.defaultReturnValue(Integer.MIN_VALUE);
      return map;
   }
}
