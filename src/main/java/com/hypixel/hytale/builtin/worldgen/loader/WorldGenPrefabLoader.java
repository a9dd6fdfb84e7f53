/*
 * Turns dotted prefab keys into arrays of prefab suppliers. A matching prefab file is tried first,
 * then a matching folder scanned recursively. Each loader instance remembers its successful
 * lookups.
 */
package com.hypixel.hytale.builtin.worldgen.loader;

import com.hypixel.hytale.server.core.asset.util.AssetPackPathUtil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Resolves prefab selection keys of one build to the prefab files under Server/Prefabs: "A.B"
 * names the file A/B.prefab.json, or every prefab file below the folder A/B. Results are cached.
 */
public final class WorldGenPrefabLoader {
   private static final String EXTENSION = ".prefab.json";
   /**
    * Concurrent, so several threads can look up keys at once. Failed lookups are never stored, so
    * a missing key is resolved again on every call.
    */
   private final Map<String, WorldGenPrefabSupplier[]> cache = new ConcurrentHashMap<>();

   /**
    * The prefabs of the key, or null when the key names no prefab file or folder.
    */
   @Nullable
   public WorldGenPrefabSupplier[] get(@Nonnull String key) {
      WorldGenPrefabSupplier[] cached = this.cache.get(key);
      if (cached != null) {
         return cached;
      }

      WorldGenPrefabSupplier[] resolved = resolve(key);
      if (resolved != null) {
         this.cache.put(key, resolved);
      }

      return resolved;
   }

   @Nullable
   private static WorldGenPrefabSupplier[] resolve(@Nonnull String key) {
      // Dots become path separators, so the key "Trees.Oak" gives Server/Prefabs/Trees/Oak.
      Path relative = Path.of("Server", "Prefabs").resolve(key.replace('.', '/'));
      // A single file such as Trees/Oak.prefab.json wins over a folder with the same name.
      Path file = AssetPackPathUtil.resolveAssetPath(Path.of(relative + EXTENSION));
      if (file != null) {
         return new WorldGenPrefabSupplier[]{new WorldGenPrefabSupplier(key, file)};
      }

      Path folder = AssetPackPathUtil.resolveAssetPath(relative);
      if (folder == null || !Files.isDirectory(folder)) {
         return null;
      }

      List<WorldGenPrefabSupplier> suppliers = new ArrayList<>();
      try (Stream<Path> files = Files.walk(folder)) {
         // Keeps only names ending in .prefab.json, sorted by path so the array order is the same
         // each time. An existing folder with no such files yields an empty array, which get
         // caches.
         files.filter(path -> path.getFileName().toString().endsWith(EXTENSION)).sorted().forEach(path -> suppliers.add(new WorldGenPrefabSupplier(key, path)));
      } catch (IOException exception) {
         // Wraps the checked failure in an unchecked one; nothing is cached for the key then.
         throw new UncheckedIOException(exception);
      }

      return suppliers.toArray(WorldGenPrefabSupplier[]::new);
   }
}
