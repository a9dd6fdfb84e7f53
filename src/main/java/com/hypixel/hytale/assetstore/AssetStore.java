/*
 * Turns a folder of JSON files into decoded assets of one type in several passes. First every file
 * is read, and its Parent and Tags are taken out. Then each asset is decoded after its parent, so
 * inheritance works within one load. The assets that succeed are then put into the map under the
 * registry's write lock, their inline assets are handed to their own stores, and a
 * LoadedAssetsEvent is dispatched. Late validators wait in lateChecked until validateLate runs
 * them and removes failing assets through removeAssets. Failures are collected per file instead of
 * stopping the load.
 */
package com.hypixel.hytale.assetstore;

import com.hypixel.hytale.assetstore.codec.AssetCodec;
import com.hypixel.hytale.assetstore.event.LoadedAssetsEvent;
import com.hypixel.hytale.assetstore.event.RemovedAssetsEvent;
import com.hypixel.hytale.assetstore.map.CaseInsensitiveHashStrategy;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.exception.CodecException;
import com.hypixel.hytale.codec.util.RawJsonReader;
import com.hypixel.hytale.codec.validation.ValidationResults;
import com.hypixel.hytale.event.EventBus;
import com.hypixel.hytale.logger.HytaleLogger;

import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenCustomHashMap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * Loads the assets of one type from JSON files into its asset map and announces the changes on the event bus
 * ({@link LoadedAssetsEvent}, {@link RemovedAssetsEvent}, keyed by the asset class).
 * <p>
 * A file's name without the extension is the asset's key; keys differ only when they differ beyond case. Besides the codec's fields a file may hold
 * {@code "Parent": <key>}, naming an asset (of this load or already loaded) whose values fill the keys the file
 * leaves out, and {@code "Tags"} (see {@link AssetExtraInfo.Data}). A file that cannot be read or decoded, or fails
 * validation, is reported with its path and key and left out, and so are the assets that inherit from it; the
 * others load.
 */
public abstract class AssetStore<K, T extends JsonAssetWithMap<K, M>, M extends AssetMap<K, T>> {
   private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
   @Nonnull
   protected final Class<T> assetClass;
   @Nonnull
   protected final M assetMap;
   @Nullable
   protected final String path;
   @Nonnull
   protected final String extension;
   @Nonnull
   protected final AssetCodec<K, T> codec;
   /**
    * Gives the key of an asset added through loadAssets, which has no file name to take its key
    * from.
    */
   @Nonnull
   protected final Function<T, K> keyFunction;
   @Nonnull
   protected final Set<Class<?>> loadsAfter;
   /**
    * When set, removeAssets stores this function's result under a removed key instead of deleting
    * the key.
    */
   @Nullable
   protected final Function<K, T> replaceOnRemove;
   /**
    * The assets loaded from files whose late checks wait for {@link #validateLate}.
    */
   @Nonnull
   private final List<AssetStore.PendingAsset<K, T>> lateChecked = new ArrayList<>();

   @SuppressWarnings("unchecked")
   protected AssetStore(@Nonnull AssetStore.Builder builder) {
      // Checked first, so a store never exists without the codec and key function that every load
      // needs.
      if (builder.codec == null || builder.keyFunction == null) {
         throw new IllegalStateException("The asset store of " + builder.assetClass.getName() + " needs a codec and a key function");
      }

      this.assetClass = (Class<T>)builder.assetClass;
      this.assetMap = (M)builder.assetMap;
      this.path = builder.path;
      this.extension = builder.extension;
      this.codec = (AssetCodec<K, T>)builder.codec;
      this.keyFunction = (Function<T, K>)builder.keyFunction;
      Set<Class<?>> loadsAfter = new LinkedHashSet<>(builder.loadsAfter);
      // The store that provides this store's ids must have loaded first.
      if (builder.idProvider != null && builder.idProvider != builder.assetClass) {
         loadsAfter.add(builder.idProvider);
      }

      // An immutable copy, so later changes to the builder's set do not reach the store.
      this.loadsAfter = Set.copyOf(loadsAfter);
      this.replaceOnRemove = (Function<K, T>)builder.replaceOnRemove;
   }

   /**
    * The bus the store's events are dispatched on.
    */
   @Nonnull
   protected abstract EventBus getEventBus();

   @Nonnull
   public Class<T> getAssetClass() {
      return this.assetClass;
   }

   @Nonnull
   public M getAssetMap() {
      return this.assetMap;
   }

   /**
    * The folder of this type's files below a pack's {@code Server} folder, or null for a store loaded from no files.
    */
   @Nullable
   public String getPath() {
      return this.path;
   }

   @Nonnull
   public AssetCodec<K, T> getCodec() {
      return this.codec;
   }

   /**
    * The asset classes whose stores must load before this one.
    */
   @Nonnull
   public Set<Class<?>> getLoadsAfter() {
      return this.loadsAfter;
   }

   /**
    * Loads every file with the store's extension below the folder (none if it does not exist), then dispatches
    * {@link LoadedAssetsEvent} for the assets that loaded. Their late validators wait for {@link #validateLate}.
    */
   @Nonnull
   public AssetStore.LoadResult<K, T> loadAssetsFromDirectory(@Nonnull String packKey, @Nonnull Path directory) throws IOException {
      List<Path> files;
      // A missing folder, or a path that is a regular file, yields no files: the result is empty
      // and no event is dispatched.
      if (!Files.isDirectory(directory)) {
         files = List.of();
      } else {
         try (Stream<Path> stream = Files.walk(directory)) {
            // Sorting gives a fixed order, so the file that wins a key clash and the order of
            // loaded assets do not depend on how the file system lists files.
            files = stream.filter(file -> Files.isRegularFile(file) && file.getFileName().toString().endsWith(this.extension)).sorted().toList();
         }
      }

      // With the case-insensitive strategy, Sword.json and sword.json count as the same key. The
      // linked map keeps file order for the later passes.
      Map<K, AssetStore.PendingAsset<K, T>> pending = new Object2ObjectLinkedOpenCustomHashMap<>(CaseInsensitiveHashStrategy.getInstance());
      Map<Path, String> failures = new LinkedHashMap<>();

      for (Path file : files) {
         String fileName = file.getFileName().toString();
         // The filter guarantees that the name ends with the extension, so this cuts the extension
         // off. Example: Iron_Sword.json with .json gives Iron_Sword.
         String name = fileName.substring(0, fileName.length() - this.extension.length());
         AssetStore.PendingAsset<K, T> asset = new AssetStore.PendingAsset<>(file);

         try {
            // The key comes from the file name, not the file's content. If the key codec refuses
            // the name, asset.key stays null and the failure is reported under the bare name.
            asset.key = this.codec.getKeyCodec().decode(new BsonString(name), new ExtraInfo());
            if (pending.containsKey(asset.key)) {
               // The first file in sorted order keeps the key, and each later clashing file is
               // left out.
               throw new CodecException("Another file has the same key: " + pending.get(asset.key).path);
            }

            this.read(asset);
            pending.put(asset.key, asset);
         } catch (IOException | RuntimeException e) {
            // A read or parse error drops only this file; the loop goes on with the next one.
            this.reportFailure(failures, file, asset.key != null ? asset.key : name, e);
         }
      }

      // Every file is read before any is decoded, so a parent that comes later in sorted order is
      // already in pending when its child is reached. decode skips assets that were already done
      // as someone's parent.
      for (AssetStore.PendingAsset<K, T> asset : pending.values()) {
         this.decode(asset, pending, failures);
      }

      Map<K, T> loaded = new LinkedHashMap<>();
      Map<K, Path> paths = new HashMap<>();
      List<AssetExtraInfo.ContainedAsset> contained = new ArrayList<>();

      // Only assets whose decode produced a value are kept; failed assets, and the children of
      // failed parents, have a null asset.
      for (AssetStore.PendingAsset<K, T> asset : pending.values()) {
         if (asset.asset != null) {
            loaded.put(asset.key, asset.asset);
            paths.put(asset.key, asset.path);
            contained.addAll(asset.extraInfo.getContainedAssets());
            // Kept for validateLate. These assets enter the map before their late checks have run.
            this.lateChecked.add(asset);
         }
      }

      // Inline assets reach their stores before the outer assets are announced, so this store's
      // listeners can already find them. They carry no file and are not added to any lateChecked
      // list.
      loadContainedAssets(packKey, contained);
      this.putAndAnnounce(packKey, loaded, paths);
      return new AssetStore.LoadResult<>(loaded, failures);
   }

   /**
    * Runs the waiting late validators, which look up other assets and so run once every store of the pack has
    * loaded. An asset that fails them is reported and removed with its inline assets. Returns each failed file with
    * the reason.
    */
   @Nonnull
   public Map<Path, String> validateLate() {
      Map<Path, String> failures = new LinkedHashMap<>();
      List<K> refused = new ArrayList<>();

      for (AssetStore.PendingAsset<K, T> asset : this.lateChecked) {
         // A fresh ExtraInfo for each asset, so each asset's validation results start empty.
         ExtraInfo extraInfo = new ExtraInfo();

         try {
            asset.extraInfo.runLateChecks(extraInfo);
            // Late FAIL entries become a CodecException here and land in the same catch as
            // exceptions thrown by the validators.
            this.checkValidation(asset, extraInfo.getValidationResults());
         } catch (RuntimeException e) {
            this.reportFailure(failures, asset.path, asset.key, e);
            // Refused keys are removed after the loop in one removeAssets call, giving one
            // RemovedAssetsEvent for the whole batch. With replaceOnRemove set, each refused asset
            // is replaced by its placeholder instead.
            refused.add(asset.key);

            // Each inline asset of a refused asset is removed from the registered store whose
            // class matches exactly. An inline asset with no such store is skipped, and each
            // removal dispatches its own event.
            for (AssetExtraInfo.ContainedAsset inline : asset.extraInfo.getContainedAssets()) {
               AssetRegistry.getStores()
                  .stream()
                  .filter(store -> store.getAssetClass() == inline.assetClass())
                  .forEach(store -> store.removeUnchecked(inline.asset()));
            }
         }
      }

      // Cleared even after failures, so a second call without a new load checks nothing and
      // returns an empty map.
      this.lateChecked.clear();
      this.removeAssets(refused);
      return failures;
   }

   /**
    * Adds assets made in code or written inline in other assets, keyed by the store's key function, then dispatches
    * {@link LoadedAssetsEvent}.
    */
   public void loadAssets(@Nonnull String packKey, @Nonnull Collection<T> assets) {
      Map<K, T> loaded = new LinkedHashMap<>();

      for (T asset : assets) {
         // Two assets with the same key leave the later value in the map.
         loaded.put(this.keyFunction.apply(asset), asset);
      }

      // No paths are given, so these assets are recorded without a file.
      this.putAndAnnounce(packKey, loaded, Map.of());
   }

   /**
    * Removes the assets, or replaces each with the store's placeholder for its key when it has one, then dispatches
    * {@link RemovedAssetsEvent} for the keys that were present.
    */
   @Nonnull
   public Set<K> removeAssets(@Nonnull Collection<K> keys) {
      Set<K> removed;
      Lock lock = AssetRegistry.ASSET_LOCK.writeLock();
      lock.lock();

      try {
         if (this.replaceOnRemove == null) {
            // Duplicate keys in the input collapse in the set passed to the map.
            removed = this.assetMap.remove(new LinkedHashSet<>(keys));
         } else {
            removed = new LinkedHashSet<>();

            for (K key : keys) {
               // A key with no pack is not in the map, so it gets no placeholder and is not
               // counted as removed.
               String pack = this.assetMap.getAssetPack(key);
               if (pack != null) {
                  // The placeholder is stored under the pack the removed asset came from, and has
                  // no file.
                  this.assetMap.putAll(pack, Map.of(key, this.replaceOnRemove.apply(key)), Map.of());
                  removed.add(key);
               }
            }
         }
      } finally {
         lock.unlock();
      }

      // The event is dispatched after the lock is released, so its listeners run without the write
      // lock. Nothing is dispatched when none of the keys was present.
      if (!removed.isEmpty()) {
         this.getEventBus()
            .dispatchFor(RemovedAssetsEvent.class, this.assetClass)
            .dispatch(new RemovedAssetsEvent<K, T, M>(this.assetClass, Set.copyOf(removed)));
      }

      return removed;
   }

   private void read(@Nonnull AssetStore.PendingAsset<K, T> asset) throws IOException {
      // Parses exactly one JSON value from the whole file text; anything other than white space
      // after it is an error.
      RawJsonReader reader = RawJsonReader.fromJsonString(Files.readString(asset.path));
      BsonValue value = reader.readBsonValue();
      reader.consumeWhiteSpace();
      if (!reader.isAtEnd()) {
         throw reader.error("Unexpected text after the asset");
      }

      if (!value.isDocument()) {
         throw new CodecException("Expected an object but found " + value.getBsonType());
      }

      asset.document = value.asDocument();
      // Parent and Tags are taken out of the document, so the codec never sees them as fields. A
      // JSON null Parent means no parent.
      BsonValue parent = asset.document.remove("Parent");
      if (parent != null && !parent.isNull()) {
         asset.parentKey = this.codec.getKeyCodec().decode(parent, new ExtraInfo());
      }

      BsonValue tags = asset.document.remove("Tags");
      if (tags != null) {
         // Without a Tags key, tags stays the empty map set at construction.
         asset.tags = readTags(tags);
      }
   }

   @Nonnull
   private static Map<String, String[]> readTags(@Nonnull BsonValue tags) {
      if (!tags.isDocument()) {
         throw new CodecException("Tags must be an object of tag names to arrays of values");
      }

      Map<String, String[]> result = new LinkedHashMap<>();

      for (Map.Entry<String, BsonValue> tag : tags.asDocument().entrySet()) {
         BsonValue values = tag.getValue();
         // A single string counts as a one-value list, so "Family": "Sword" is read as ["Sword"].
         // An empty array is accepted and gives no values.
         if (values.isString()) {
            result.put(tag.getKey(), new String[]{values.asString().getValue()});
         } else if (values.isArray() && values.asArray().stream().allMatch(BsonValue::isString)) {
            result.put(tag.getKey(), values.asArray().stream().map(v -> v.asString().getValue()).toArray(String[]::new));
         } else {
            // Any other value, such as a number or an array holding a number, refuses the whole
            // file.
            throw new CodecException("Tag '" + tag.getKey() + "' must be a string or an array of strings");
         }
      }

      return result;
   }

   /**
    * Decodes the asset after its parent, when the parent is in the same load.
    */
   private void decode(
      @Nonnull AssetStore.PendingAsset<K, T> asset, @Nonnull Map<K, AssetStore.PendingAsset<K, T>> pending, @Nonnull Map<Path, String> failures
   ) {
      // The asset is already decoded or already failed, for example when it was reached earlier as
      // another asset's parent; decoding it again would report it or build it twice.
      if (asset.done) {
         return;
      }

      // Entering an asset that is still decoding means its parent chain has led back to it.
      // Example: A has parent B and B has parent A. decode(A) reaches decode(B), which reaches A
      // again; that call marks A done and reports the cycle. B then fails because A has no asset,
      // and A's own later failure is not reported a second time.
      if (asset.decoding) {
         asset.done = true;
         this.reportFailure(failures, asset.path, asset.key, new CodecException("Its parents form a cycle"));
         return;
      }

      asset.decoding = true;

      try {
         T parent = null;
         if (asset.parentKey != null) {
            AssetStore.PendingAsset<K, T> pendingParent = pending.get(asset.parentKey);
            if (pendingParent != null) {
               this.decode(pendingParent, pending, failures);
               parent = pendingParent.asset;
               // A failed parent from the same load makes the child fail too.
               if (parent == null) {
                  throw new CodecException("Its parent '" + asset.parentKey + "' failed to load");
               }
            } else {
               // A parent outside this load must already be in the map; this is how an asset
               // inherits from an earlier load or another pack.
               parent = this.assetMap.getAsset(asset.parentKey);
               if (parent == null) {
                  throw new CodecException("Its parent '" + asset.parentKey + "' does not exist");
               }
            }
         }

         // The parent's Data carries its tag indexes into the child's Data.
         AssetExtraInfo.Data parentData = parent != null ? this.codec.getData(parent) : null;
         AssetExtraInfo<K> extraInfo = new AssetExtraInfo<>(new AssetExtraInfo.Data(asset.key, asset.parentKey, asset.tags, parentData));
         T decoded = this.codec.decodeAndInherit(asset.document, parent, extraInfo);
         // Runs before the asset is recorded, so a validation failure leaves asset.asset null and
         // the asset counts as failed.
         this.checkValidation(asset, extraInfo.getValidationResults());
         asset.asset = decoded;
         asset.extraInfo = extraInfo;
      } catch (RuntimeException e) {
         // Skipped when the cycle branch has already reported this asset, so the cycle message is
         // kept instead of the parent-failure message.
         if (!asset.done) {
            this.reportFailure(failures, asset.path, asset.key, e);
         }
      } finally {
         // Set on every path, success or failure, so the asset is never decoded a second time.
         asset.done = true;
      }
   }

   private void checkValidation(@Nonnull AssetStore.PendingAsset<K, T> asset, @Nonnull ValidationResults results) {
      StringBuilder failed = new StringBuilder();

      // Non-failure entries are only logged as warnings, while every FAIL entry is gathered and
      // thrown together. Example: two FAIL entries give one message, with each entry on its own
      // line after "Failed validation:".
      for (ValidationResults.Entry entry : results.getEntries()) {
         if (entry.level() == ValidationResults.Level.FAIL) {
            failed.append('\n').append(entry);
         } else {
            LOGGER.at(Level.WARNING).log("%s asset '%s' (%s): %s", this.assetClass.getSimpleName(), asset.key, asset.path, entry);
         }
      }

      if (!failed.isEmpty()) {
         throw new CodecException("Failed validation:" + failed);
      }
   }

   private void reportFailure(@Nonnull Map<Path, String> failures, @Nonnull Path file, @Nonnull Object key, @Nonnull Exception e) {
      // Some exceptions have no message; their toString is used instead, which names at least the
      // exception class.
      String message = e.getMessage() != null ? e.getMessage() : e.toString();
      // One entry per file; a second failure for the same path replaces the first.
      failures.put(file, message);
      HytaleLogger.Api log = LOGGER.at(Level.SEVERE);
      // Decoding failures say all in their message; anything else gets its stack trace.
      if (!(e instanceof CodecException) && !(e instanceof IOException)) {
         log = log.withCause(e);
      }

      log.log("Failed to load %s asset '%s' from %s: %s", this.assetClass.getSimpleName(), key, file, message);
   }

   private static void loadContainedAssets(@Nonnull String packKey, @Nonnull List<AssetExtraInfo.ContainedAsset> contained) {
      Map<Class<?>, List<JsonAsset<?>>> byClass = new LinkedHashMap<>();

      for (AssetExtraInfo.ContainedAsset asset : contained) {
         // Grouped by class, so each store gets one loadAssets call and one event for all of its
         // inline assets.
         byClass.computeIfAbsent(asset.assetClass(), c -> new ArrayList<>()).add(asset.asset());
      }

      for (Map.Entry<Class<?>, List<JsonAsset<?>>> entry : byClass.entrySet()) {
         // Matched by exact class among a snapshot of the registered stores.
         AssetStore<?, ?, ?> store = AssetRegistry.getStores().stream().filter(s -> s.getAssetClass() == entry.getKey()).findFirst().orElse(null);
         if (store == null) {
            LOGGER.at(Level.WARNING).log("Dropped %d inline %s assets: no store is registered for them", entry.getValue().size(), entry.getKey().getSimpleName());
         } else {
            // The store takes the assets as its own type without a check; the class recorded with
            // each asset decides which store that is.
            store.loadUnchecked(packKey, entry.getValue());
         }
      }
   }

   @SuppressWarnings("unchecked")
   private void loadUnchecked(@Nonnull String packKey, @Nonnull List<JsonAsset<?>> assets) {
      this.loadAssets(packKey, (Collection<T>)(Collection<?>)assets);
   }

   @SuppressWarnings("unchecked")
   private void removeUnchecked(@Nonnull JsonAsset<?> asset) {
      this.removeAssets(List.of((K)asset.getId()));
   }

   private void putAndAnnounce(@Nonnull String packKey, @Nonnull Map<K, T> loaded, @Nonnull Map<K, Path> paths) {
      // An empty batch takes no lock, dispatches no event and does not call onLoaded.
      if (loaded.isEmpty()) {
         return;
      }

      Lock lock = AssetRegistry.ASSET_LOCK.writeLock();
      lock.lock();

      try {
         // Only the map change is under the write lock, so a reader holding the read lock sees all
         // of this batch or none of it.
         this.assetMap.putAll(packKey, loaded, paths);
      } finally {
         lock.unlock();
      }

      this.getEventBus()
         .dispatchFor(LoadedAssetsEvent.class, this.assetClass)
         .dispatch(new LoadedAssetsEvent<>(this.assetClass, this.assetMap, Map.copyOf(loaded)));
      // onLoaded runs after the event's listeners have run, and outside the lock.
      this.onLoaded(loaded);
   }

   /**
    * Called after each load of one or more assets into the map, once {@link LoadedAssetsEvent} is dispatched.
    */
   protected void onLoaded(@Nonnull Map<K, T> loaded) {
   }

   /**
    * What one folder load gave: the assets that loaded, by key, and each file that failed with the reason.
    */
   public record LoadResult<K, T>(@Nonnull Map<K, T> loadedAssets, @Nonnull Map<Path, String> failures) {
   }

   /**
    * The working state of one file across the read and decode passes. The read pass sets key and
    * document, and decode sets asset and extraInfo only when it succeeds.
    */
   private static final class PendingAsset<K, T> {
      @Nonnull
      private final Path path;
      private K key;
      private BsonDocument document;
      @Nullable
      private K parentKey;
      @Nonnull
      private Map<String, String[]> tags = Map.of();
      /**
       * decoding marks an asset on the parent chain being decoded now, and done marks one whose
       * decode has finished or failed; together they detect cycles.
       */
      private boolean decoding;
      private boolean done;
      @Nullable
      private T asset;
      private AssetExtraInfo<K> extraInfo;

      private PendingAsset(@Nonnull Path path) {
         this.path = path;
      }
   }

   /**
    * The settings of a store. Every step returns this builder; the concrete store's builder makes the store.
    */
   public abstract static class Builder {
      @Nonnull
      protected final Class<?> assetClass;
      @Nonnull
      protected final AssetMap<?, ?> assetMap;
      @Nullable
      protected String path;
      /**
       * Files whose names do not end with this extension are not loaded.
       */
      @Nonnull
      protected String extension = ".json";
      /**
       * Required, together with keyFunction; the store's constructor refuses a builder that lacks
       * either one.
       */
      @Nullable
      protected AssetCodec<?, ?> codec;
      @Nullable
      protected Function<?, ?> keyFunction;
      @Nullable
      protected Class<?> idProvider;
      @Nonnull
      protected final Set<Class<?>> loadsAfter = new LinkedHashSet<>();
      @Nullable
      protected Function<?, ?> replaceOnRemove;

      protected Builder(@Nonnull Class<?> assetClass, @Nonnull AssetMap<?, ?> assetMap) {
         this.assetClass = assetClass;
         this.assetMap = assetMap;
      }

      @Nonnull
      public AssetStore.Builder setPath(@Nonnull String path) {
         this.path = path;
         return this;
      }

      @Nonnull
      public AssetStore.Builder setExtension(@Nonnull String extension) {
         this.extension = extension;
         return this;
      }

      @Nonnull
      public AssetStore.Builder setCodec(@Nonnull AssetCodec<?, ?> codec) {
         this.codec = codec;
         return this;
      }

      @Nonnull
      public <X> AssetStore.Builder setKeyFunction(@Nonnull Function<X, ?> keyFunction) {
         this.keyFunction = keyFunction;
         return this;
      }

      /**
       * The asset class whose store hands out this store's ids; a store other than this one loads first.
       */
      @Nonnull
      public AssetStore.Builder setIdProvider(@Nonnull Class<?> idProvider) {
         this.idProvider = idProvider;
         return this;
      }

      /**
       * Makes the placeholder that takes a removed asset's place, so its key (and index) stays valid. Only for stores
       * with String keys: the key type is fixed here so that constructor references such as {@code Element::new}
       * pick the constructor taking the key.
       */
      @Nonnull
      public AssetStore.Builder setReplaceOnRemove(@Nonnull Function<String, ?> replaceOnRemove) {
         this.replaceOnRemove = replaceOnRemove;
         return this;
      }

      @Nonnull
      public AssetStore.Builder loadsAfter(@Nonnull Class<?>... assetClasses) {
         // A class added twice appears once, and the order of first addition is kept.
         this.loadsAfter.addAll(List.of(assetClasses));
         return this;
      }

      @Nonnull
      public abstract AssetStore<?, ?, ?> build();
   }
}
