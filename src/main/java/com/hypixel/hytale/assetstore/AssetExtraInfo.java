/*
 * Carries, through one asset's decode, the asset's key, its parent key and its expanded tag
 * indexes, plus a list that collects the assets written inline in it. The nested constructor
 * passes the outer asset's list object itself, so inline assets found at any depth end up in one
 * list. AssetStore gathers that list after decoding and hands each asset to the store of its
 * class. Data works out its tag indexes once, at construction, through AssetRegistry, folding in
 * the parent's indexes so that tags pass down the inheritance chain.
 */
package com.hypixel.hytale.assetstore;

import com.hypixel.hytale.codec.ExtraInfo;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.ints.IntSets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The extra info of one asset's decode: the asset's {@link AssetExtraInfo.Data} and the assets written inline in
 * it, which the store adds to their own stores once the asset has loaded. Its late validators wait for the store's
 * {@link AssetStore#validateLate}.
 */
public class AssetExtraInfo<K> extends ExtraInfo {
   @Nonnull
   private final AssetExtraInfo.Data data;
   @Nonnull
   private final List<AssetExtraInfo.ContainedAsset> containedAssets;

   public AssetExtraInfo(@Nonnull AssetExtraInfo.Data data) {
      // Each top-level asset starts with its own empty list.
      this(data, new ArrayList<>());
   }

   /**
    * Decodes an asset written inside another one; its own inline assets join the outer asset's list.
    */
   public AssetExtraInfo(@Nonnull AssetExtraInfo.Data data, @Nonnull AssetExtraInfo<?> outer) {
      // Shares the list object rather than copying it, so inline assets added while decoding the
      // inner asset are visible from the outer one.
      this(data, outer.containedAssets);
   }

   private AssetExtraInfo(@Nonnull AssetExtraInfo.Data data, @Nonnull List<AssetExtraInfo.ContainedAsset> containedAssets) {
      super(true);
      this.data = data;
      this.containedAssets = containedAssets;
   }

   @Nonnull
   public AssetExtraInfo.Data getData() {
      return this.data;
   }

   @SuppressWarnings("unchecked")
   @Nonnull
   public K getKey() {
      // The cast is unchecked: the key is stored as Object, and K must match the key type that was
      // given to Data.
      return (K)this.data.getKey();
   }

   public void addContainedAsset(@Nonnull Class<? extends JsonAsset<?>> assetClass, @Nonnull JsonAsset<?> asset) {
      this.containedAssets.add(new AssetExtraInfo.ContainedAsset(assetClass, asset));
   }

   @Nonnull
   public List<AssetExtraInfo.ContainedAsset> getContainedAssets() {
      return this.containedAssets;
   }

   /**
    * An asset written inline in another asset, with the class of the store it belongs to.
    */
   public record ContainedAsset(@Nonnull Class<? extends JsonAsset<?>> assetClass, @Nonnull JsonAsset<?> asset) {
   }

   /**
    * What the store knows of a loaded asset besides its fields: its key, the key of the asset it inherits from,
    * and its tags. Tags are written {@code "Tags": {"Family": ["Sword"]}}; each gives the indexes of
    * {@code Family}, {@code Sword} and {@code Family=Sword} (see {@link AssetRegistry#getOrCreateTagIndex}), and
    * an asset also has the tags of its parent.
    */
   public static class Data {
      @Nonnull
      private final Object key;
      @Nullable
      private final Object parentKey;
      @Nonnull
      private final IntSet expandedTagIndexes;

      public Data(@Nonnull Object key, @Nullable Object parentKey, @Nonnull Map<String, String[]> tags, @Nullable AssetExtraInfo.Data parentData) {
         this.key = key;
         this.parentKey = parentKey;
         IntSet indexes = new IntOpenHashSet();
         if (parentData != null) {
            // The parent's set already holds its own parent's indexes, so copying it gives the
            // child every tag of the whole parent chain.
            indexes.addAll(parentData.expandedTagIndexes);
         }

         // Example: {"Family": ["Sword", "Axe"]} adds the indexes of Family, Sword, Family=Sword,
         // Axe and Family=Axe. A tag with an empty array adds only its name, and indexes shared
         // with the parent collapse in the set.
         for (Map.Entry<String, String[]> tag : tags.entrySet()) {
            indexes.add(AssetRegistry.getOrCreateTagIndex(tag.getKey()));

            for (String value : tag.getValue()) {
               indexes.add(AssetRegistry.getOrCreateTagIndex(value));
               indexes.add(AssetRegistry.getOrCreateTagIndex(tag.getKey() + "=" + value));
            }
         }

         // Made read-only because getExpandedTagIndexes hands out this set itself.
         this.expandedTagIndexes = IntSets.unmodifiable(indexes);
      }

      @Nonnull
      public Object getKey() {
         return this.key;
      }

      @Nullable
      public Object getParentKey() {
         return this.parentKey;
      }

      @Nonnull
      public IntSet getExpandedTagIndexes() {
         return this.expandedTagIndexes;
      }
   }
}
