/*
 * Caches one object per universe resource type, filled on the first get from the storage provider
 * and written back only when flush is called for that type. The provider supplier is asked again
 * at every load and every flush.
 */
package com.hypixel.hytale.server.core.universe.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

/**
 * The universe resources in use: each is loaded from the storage provider on first use (or made fresh when none is
 * stored) and written back when flushed.
 */
public class UniverseResources {
   @Nonnull
   private final Supplier<IUniverseResourceStorageProvider> provider;
   /**
    * Once a type is loaded, every later get returns this same object; nothing here removes an
    * entry.
    */
   private final Map<UniverseResourceType<?>, Object> resources = new ConcurrentHashMap<>();

   public UniverseResources(@Nonnull Supplier<IUniverseResourceStorageProvider> provider) {
      this.provider = provider;
   }

   /**
    * A resource that cannot be read fails this call; it is tried again on the next.
    */
   @Nonnull
   @SuppressWarnings("unchecked")
   public <T> T get(@Nonnull UniverseResourceType<T> type) {
      // computeIfAbsent runs the load once for a missing type; if the load throws, no entry is
      // recorded, which is why the next call tries again.
      return (T) this.resources.computeIfAbsent(type, t -> {
         try {
            T stored = this.provider.get().load(type);
            // A fresh resource is kept in memory only and reaches storage on its first flush.
            return stored != null ? stored : type.supplier().get();
         } catch (IOException e) {
            throw new UncheckedIOException("Failed to load universe resource " + type.id(), e);
         }
      });
   }

   /**
    * Saves the resource on a background thread; a resource never used has nothing to save.
    */
   @Nonnull
   @SuppressWarnings("unchecked")
   public <T> CompletableFuture<Void> flush(@Nonnull UniverseResourceType<T> type) {
      // This lookup does not load, so flushing a type that was never read completes at once
      // without touching storage.
      T resource = (T) this.resources.get(type);
      if (resource == null) {
         return CompletableFuture.completedFuture(null);
      }

      // The provider is chosen on the calling thread, and the write runs on CompletableFuture's
      // default async executor; an IOException fails the future as an UncheckedIOException.
      IUniverseResourceStorageProvider storage = this.provider.get();
      return CompletableFuture.runAsync(() -> {
         try {
            storage.save(type, resource);
         } catch (IOException e) {
            throw new UncheckedIOException(e);
         }
      });
   }
}
