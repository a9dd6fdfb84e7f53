/*
 * Provides the asset map for block types. It adds a variant lookup on top of the indexed map's int
 * ids.
 */
package com.hypixel.hytale.assetstore.map;

import com.hypixel.hytale.assetstore.JsonAsset;

import java.util.List;
import java.util.function.IntFunction;

import javax.annotation.Nonnull;

/**
 * The block types' asset map: each block type also has an integer id, the index that chunk sections store.
 */
public class BlockTypeAssetMap<K, T extends JsonAsset<K>> extends IndexedLookupTableAssetMap<K, T> {
   /**
    * Creates typed arrays of the requested length for the index table. Length 0 is used first.
    */
   public BlockTypeAssetMap(@Nonnull IntFunction<T[]> arrayProvider) {
      super(arrayProvider);
   }

   /**
    * The keys of the block type and of its variants. Block types here have no variants, so this is the key itself
    * when it is loaded, or nothing.
    */
   @Nonnull
   public List<K> getSubKeys(@Nonnull K key) {
      // Example: a loaded "Stone" gives ["Stone"], and an unknown key gives an empty list.
      return this.getAsset(key) == null ? List.of() : List.of(key);
   }
}
