/*
 * get picks a stripe from the key's hash. Under that stripe's lock it either finds the key's
 * pending or finished future, or inserts a new future and becomes its owner. The owner computes
 * outside the lock, so other keys in the stripe are not held up, and then completes the future
 * that every waiter joins. An insert may trim the stripe, and eviction callbacks run after the
 * lock is released and only for values that completed normally. A failed computation removes its
 * own future, so a later get tries again.
 */
package com.hypixel.hytale.builtin.hytalegenerator.cache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Thread-safe cache that computes each missing value once: threads asking for a key that is being
 * computed wait for that result instead of computing it again. Keys are split over
 * concurrencyLevel stripes, each holding its share of capacity and evicting its least recently
 * used entry first. Stored keys are copies, so callers may keep mutating the key they pass.
 */
public class ConcurrentSingleFlightCache<K, C, V> {
   @Nonnull
   private final Stripe<K, V>[] stripes;
   private final int stripeCapacity;
   @Nonnull
   private final Function<K, K> copyKey;
   @Nonnull
   private final BiFunction<K, C, V> computeValue;
   @Nonnull
   private final BiConsumer<K, V> onEviction;

   @SuppressWarnings("unchecked")
   public ConcurrentSingleFlightCache(
      int capacity, int concurrencyLevel, @Nonnull Function<K, K> copyKey, @Nonnull BiFunction<K, C, V> computeValue, @Nonnull BiConsumer<K, V> onEviction
   ) {
      // A concurrency level of zero or less still gives one stripe.
      int stripeCount = Math.max(1, concurrencyLevel);
      this.stripes = new Stripe[stripeCount];

      for (int i = 0; i < stripeCount; i++) {
         this.stripes[i] = new Stripe<>();
      }

      // Rounded up so the stripes together hold at least capacity entries.
      this.stripeCapacity = (Math.max(0, capacity) + stripeCount - 1) / stripeCount;
      // Example for the rounding above: a capacity of 10 over 4 stripes gives 3 per stripe, 12 in
      // total. A negative capacity gives 0.
      this.copyKey = copyKey;
      this.computeValue = computeValue;
      this.onEviction = onEviction;
   }

   /**
    * Returns the cached value for key, computing it with context on a miss. An exception from the
    * computation reaches every waiting caller and nothing is cached.
    */
   @Nullable
   public V get(@Nonnull K key, @Nonnull C context) {
      // The hash is scrambled by a multiplication before floorMod picks the stripe, and floorMod
      // keeps the index non-negative when the product is negative.
      Stripe<K, V> stripe = this.stripes[Math.floorMod(key.hashCode() * 0x9E3779B9, this.stripes.length)];
      List<Map.Entry<K, CompletableFuture<V>>> evicted = null;
      CompletableFuture<V> future;
      boolean owner = false;
      synchronized (stripe) {
         // The lookup uses the caller's key against stored copies, so a copy has to be equal to
         // its original and have the same hash. In this access-ordered map a hit also marks the
         // entry as recently used.
         future = stripe.map.get(key);
         if (future == null) {
            future = new CompletableFuture<>();
            // The map stores the copy, so later changes to the caller's key cannot disturb it. The
            // caller's own key is still what computeValue receives and what the failure path
            // removes by.
            stripe.map.put(this.copyKey.apply(key), future);
            owner = true;
            // The new entry is the most recent one, so trimming evicts only older entries, unless
            // the stripe capacity is 0. In that case the new entry goes at once, and its value is
            // computed and returned but never kept.
            evicted = stripe.trim(this.stripeCapacity);
         }
      }

      if (evicted != null) {
         for (Map.Entry<K, CompletableFuture<V>> entry : evicted) {
            // Entries still being computed are dropped without notice; their waiters still get
            // the value.
            if (entry.getValue().isDone() && !entry.getValue().isCompletedExceptionally()) {
               // join returns at once here because isDone was just checked.
               this.onEviction.accept(entry.getKey(), entry.getValue().join());
            }
         }
      }

      if (owner) {
         try {
            future.complete(this.computeValue.apply(key, context));
         } catch (RuntimeException | Error e) {
            synchronized (stripe) {
               // The two-argument remove drops the entry only while it still maps to this future,
               // so a newer future that a retrying caller put in its place stays.
               stripe.map.remove(key, future);
            }

            // The entry is removed before the future fails, so a caller woken by the failure that
            // calls get again finds no stale entry and gets a new future.
            future.completeExceptionally(e);
            throw e;
         }
      }

      // Waiters block here until the owner completes. A failure reaches them as a
      // CompletionException around the cause, while the owner has already rethrown the original
      // exception above.
      return future.join();
   }

   private static class Stripe<K, V> {
      // Access order, so iteration starts at the least recently used entry.
      @Nonnull
      final LinkedHashMap<K, CompletableFuture<V>> map = new LinkedHashMap<>(16, 0.75F, true);

      @Nullable
      List<Map.Entry<K, CompletableFuture<V>>> trim(int capacity) {
         List<Map.Entry<K, CompletableFuture<V>>> evicted = null;
         Iterator<Map.Entry<K, CompletableFuture<V>>> iterator = this.map.entrySet().iterator();

         // The iterator starts at the least recently used entry, so the oldest entries go first
         // until the size fits.
         while (this.map.size() > capacity) {
            Map.Entry<K, CompletableFuture<V>> eldest = iterator.next();
            if (evicted == null) {
               evicted = new ArrayList<>();
            }

            // The pair is copied before the removal, so the list does not hold the map's own entry
            // object.
            evicted.add(Map.entry(eldest.getKey(), eldest.getValue()));
            iterator.remove();
         }

         return evicted;
      }
   }
}
