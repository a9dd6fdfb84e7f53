package com.hypixel.hytale.assetstore.map;

import com.hypixel.hytale.assetstore.JsonAsset;

import java.util.function.IntFunction;

import javax.annotation.Nonnull;

/**
 * The block types' asset map: each block type also has an integer id, the index that chunk sections store.
 */
public class BlockTypeAssetMap<K, T extends JsonAsset<K>> extends IndexedLookupTableAssetMap<K, T> {
   public BlockTypeAssetMap(@Nonnull IntFunction<T[]> arrayProvider) {
      super(arrayProvider);
   }
}
