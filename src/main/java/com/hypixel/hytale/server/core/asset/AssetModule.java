/*
 * Keeps one process-wide module, set by its constructor and read through get. loadAssetPack
 * resolves the folder, reads an optional manifest and records the pack. It orders the registered
 * stores with sortByLoadOrder, loads each store's folder, runs every store's late validation, and
 * then returns the dispatched LoadAssetEvent. Running totals feed one summary log line.
 */
package com.hypixel.hytale.server.core.asset;

import com.hypixel.hytale.assetstore.AssetPack;
import com.hypixel.hytale.assetstore.AssetPackManifest;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.util.RawJsonReader;
import com.hypixel.hytale.event.EventBus;
import com.hypixel.hytale.logger.HytaleLogger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Loads asset packs: every registered asset store reads its files from the pack's {@code Server/<store path>}
 * folder, each store after those it {@code loadsAfter}, then the stores' late validators check the references
 * between assets, and {@link LoadAssetEvent} lets listeners check the whole result.
 */
public class AssetModule {
   private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
   private static final String MANIFEST_FILE = "manifest.json";
   @Nullable
   private static volatile AssetModule instance;
   @Nonnull
   private final EventBus eventBus;
   @Nonnull
   private final List<AssetPack> assetPacks = new CopyOnWriteArrayList<>();

   /**
    * The module that {@link #get()} returns from now on; {@link LoadAssetEvent} goes to the bus.
    */
   public AssetModule(@Nonnull EventBus eventBus) {
      this.eventBus = eventBus;
      // The last module constructed replaces any earlier one.
      instance = this;
   }

   @Nonnull
   public static AssetModule get() {
      AssetModule module = instance;
      if (module == null) {
         throw new IllegalStateException("The asset module has not been created");
      }

      return module;
   }

   /**
    * The loaded pack with the key, or null.
    */
   @Nullable
   public AssetPack getAssetPack(@Nonnull String key) {
      // This is a linear search, and the first pack with an equal key wins when keys repeat.
      for (AssetPack pack : this.assetPacks) {
         if (pack.getKey().equals(key)) {
            return pack;
         }
      }

      return null;
   }

   /**
    * The loaded packs, in load order.
    */
   @Nonnull
   public List<AssetPack> getAssetPacks() {
      return List.copyOf(this.assetPacks);
   }

   /**
    * Loads the pack folder into every registered store and dispatches {@link LoadAssetEvent}, which the caller checks
    * for {@link LoadAssetEvent#isShouldShutdown()}. Files that fail to load are reported and skipped; they do not fail
    * the load by themselves.
    */
   @Nonnull
   public LoadAssetEvent loadAssetPack(@Nonnull Path folder) throws IOException {
      Path root = folder.toAbsolutePath().normalize();
      if (!Files.isDirectory(root)) {
         // The null argument leaves the exception without an "other file".
         throw new NoSuchFileException(root.toString(), null, "The asset pack folder does not exist");
      }

      // The folder name becomes the pack key, and the manifest is null when the folder has no
      // manifest.json.
      AssetPack pack = new AssetPack(root.getFileName().toString(), root, readManifest(root));
      // The pack is recorded before any store loads, so it stays listed even if a later step
      // throws.
      this.assetPacks.add(pack);
      LOGGER.at(Level.INFO).log("Loading asset pack %s from %s", pack.getKey(), root);
      int total = 0;
      int failed = 0;
      List<AssetStore<?, ?, ?>> stores = sortByLoadOrder(AssetRegistry.getStores());

      for (AssetStore<?, ?, ?> store : stores) {
         // A store without a path loads no files, but the late validation loop below still
         // includes it.
         if (store.getPath() != null) {
            // For example, a store with path "Items" reads from <pack>/Server/Items.
            AssetStore.LoadResult<?, ?> result = store.loadAssetsFromDirectory(pack.getKey(), root.resolve("Server").resolve(store.getPath()));
            total += result.loadedAssets().size();
            failed += result.failures().size();
            if (result.failures().isEmpty()) {
               LOGGER.at(Level.INFO).log("Loaded %d %s assets", result.loadedAssets().size(), store.getAssetClass().getSimpleName());
            } else {
               LOGGER.at(Level.INFO)
                  .log("Loaded %d %s assets, %d failed", result.loadedAssets().size(), store.getAssetClass().getSimpleName(), result.failures().size());
            }
         }
      }

      // References may point to stores that load later, so they are checked once all have loaded.
      for (AssetStore<?, ?, ?> store : stores) {
         // Assets refused here had counted as loaded, so they move from the total to the failures.
         // With 10 loaded, 2 failed and 1 refused, the log shows 9 and 3.
         int refused = store.validateLate().size();
         total -= refused;
         failed += refused;
      }

      LOGGER.at(Level.INFO).log("Loaded %d assets from %s%s", total, pack.getKey(), failed == 0 ? "" : " (" + failed + " files failed)");
      // Listeners run during dispatch and record into the event, and the same event is returned
      // for the caller to inspect.
      return this.eventBus.<LoadAssetEvent, LoadAssetEvent>dispatchFor(LoadAssetEvent.class).dispatch(new LoadAssetEvent());
   }

   @Nullable
   private static AssetPackManifest readManifest(@Nonnull Path root) throws IOException {
      Path file = root.resolve(MANIFEST_FILE);
      if (!Files.isRegularFile(file)) {
         return null;
      }

      ExtraInfo extraInfo = new ExtraInfo();
      // The file is read whole into a BSON value before decoding, and validation results gather in
      // extraInfo.
      AssetPackManifest manifest = AssetPackManifest.CODEC.decode(RawJsonReader.fromJsonString(Files.readString(file)).readBsonValue(), extraInfo);
      // Logs validation problems, or throws, depending on how severe they are.
      extraInfo.getValidationResults().logOrThrowValidatorExceptions(LOGGER);
      return manifest;
   }

   /**
    * Orders the stores so each comes after the stores of the classes it loads after; classes with no registered store
    * are ignored. Stores with no order between them are sorted by class name, so every start loads alike.
    */
   @Nonnull
   static List<AssetStore<?, ?, ?>> sortByLoadOrder(@Nonnull Collection<AssetStore<?, ?, ?>> stores) {
      Map<Class<?>, AssetStore<?, ?, ?>> byClass = new HashMap<>();
      List<AssetStore<?, ?, ?>> remaining = new ArrayList<>(stores);
      // Sorting by name up front means each round below picks the first ready store by name.
      remaining.sort(Comparator.comparing(store -> store.getAssetClass().getName()));

      for (AssetStore<?, ?, ?> store : remaining) {
         // Only classes found here count as dependencies; a loadsAfter on any other class never
         // holds a store back.
         byClass.put(store.getAssetClass(), store);
      }

      List<AssetStore<?, ?, ?>> sorted = new ArrayList<>(remaining.size());
      Set<Class<?>> placed = new LinkedHashSet<>();

      // Each round places one store whose registered dependencies are all placed. With A loading
      // after C and B free, the rounds pick B, then C, then A.
      while (!remaining.isEmpty()) {
         AssetStore<?, ?, ?> next = null;

         for (AssetStore<?, ?, ?> store : remaining) {
            boolean ready = true;

            for (Class<?> dependency : store.getLoadsAfter()) {
               if (byClass.containsKey(dependency) && !placed.contains(dependency)) {
                  ready = false;
                  break;
               }
            }

            if (ready) {
               next = store;
               break;
            }
         }

         // No ready store means every remaining store waits on another remaining one. The list
         // also names stores that only wait on the cycle.
         if (next == null) {
            throw new IllegalStateException(
               "The asset stores' load order has a cycle among: " + remaining.stream().map(store -> store.getAssetClass().getSimpleName()).toList()
            );
         }

         remaining.remove(next);
         placed.add(next.getAssetClass());
         sorted.add(next);
      }

      return sorted;
   }
}
