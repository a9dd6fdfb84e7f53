/*
 * Collects world-gen assets and resource paths and records which of them are reached. It then
 * reports the ones that were never reached, together with any diagnostics that were added. Callers
 * first register asset stores and add resources, then mark references, and call problems() last.
 * problems() reads all the shared sets, so anything marked after that call does not appear in its
 * result.
 */
package com.hypixel.hytale.builtin.worldgen.assets.membership;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.JsonAsset;
import com.hypixel.hytale.assetstore.codec.AssetCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;

import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class WorldGenAssetUsage {
   /**
    * Assets are compared by identity. The value is the label used in reports, and only assets
    * whose store knows their path are recorded here.
    */
   private final IdentityHashMap<JsonAsset<String>, String> assets = new IdentityHashMap<>();
   /**
    * Links each child asset to its parent. The link is made only when the parent key is a String
    * and the same store can resolve it.
    */
   private final IdentityHashMap<JsonAsset<String>, JsonAsset<String>> parents = new IdentityHashMap<>();
   private final Set<JsonAsset<String>> referenced = Collections.newSetFromMap(new IdentityHashMap<>());
   private final Set<String> resources = new HashSet<>();
   private final Set<String> referencedResources = new HashSet<>();
   /**
    * Sorted, so messages come back in a stable order and exact repeats collapse into one.
    */
   private final Set<String> diagnostics = new TreeSet<>();

   public <T extends JsonAsset<String>> void register(
      @Nonnull String label, @Nonnull DefaultAssetMap<String, T> store, @Nonnull Map<String, T> assets, @Nonnull AssetCodec<String, T> codec
   ) {
      for (T asset : assets.values()) {
         Path path = store.getPath(asset.getId());
         if (path != null) {
            // An asset registered again with another label has its earlier description replaced.
            this.assets.put(asset, label + " asset '" + asset.getId() + "' (" + path + ")");
         }

         AssetExtraInfo.Data data = codec.getData(asset);
         if (data != null && data.getParentKey() instanceof String parent) {
            T parentAsset = store.getAsset(parent);
            if (parentAsset != null) {
               this.parents.put(asset, parentAsset);
            }
         }
      }
   }

   @Nullable
   public <T extends JsonAsset<String>> T reference(@Nullable T asset) {
      T current = asset;

      // Marks the asset and then each parent in turn. The loop stops at an asset with no parent,
      // or at one already marked, so a parent cycle or a shared ancestor is walked only once.
      while (current != null && this.referenced.add((JsonAsset<String>)current)) {
         current = (T)this.parents.get(current);
      }

      // Returns the argument unchanged, so the call can wrap an expression. A null argument marks
      // nothing.
      return asset;
   }

   public void addResource(@Nonnull Path path) {
      this.resources.add(resourceKey(path));
   }

   public void referenceResource(@Nonnull Path path) {
      this.referencedResources.add(resourceKey(path));
   }

   public void addDiagnostic(@Nonnull String message) {
      this.diagnostics.add(message);
   }

   @Nonnull
   public List<String> problems() {
      // Starts from a copy, so building this report leaves the stored diagnostics as they were.
      TreeSet<String> result = new TreeSet<>(this.diagnostics);

      for (Map.Entry<JsonAsset<String>, String> entry : this.assets.entrySet()) {
         if (!this.referenced.contains(entry.getKey())) {
            result.add(unreferenced(entry.getValue()));
         }
      }

      for (String resource : this.resources) {
         if (!this.referencedResources.contains(resource)) {
            result.add(unreferenced("resource '" + resource + "'"));
         }
      }

      // The result is unmodifiable and sorted, since it comes from a TreeSet.
      return List.copyOf(result);
   }

   @Nonnull
   private static String unreferenced(@Nonnull String target) {
      return "WG-ASSET-UNREFERENCED: " + target + " is not referenced by any WorldGenWorld asset.";
   }

   @Nonnull
   private static String resourceKey(@Nonnull Path path) {
      // Resources are keyed by normalized path with '/' separators. For example, a Windows path
      // a\b\..\c.json and the path a/c.json both give "a/c.json" and count as the same resource.
      return path.normalize().toString().replace(path.getFileSystem().getSeparator(), "/");
   }
}
