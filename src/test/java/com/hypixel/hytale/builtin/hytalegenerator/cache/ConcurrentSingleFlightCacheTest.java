package com.hypixel.hytale.builtin.hytalegenerator.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.joml.Vector3i;
import org.junit.jupiter.api.Test;

class ConcurrentSingleFlightCacheTest {
   @Test
   void concurrentMissesOnOneKeyComputeOnce() throws Exception {
      AtomicInteger computations = new AtomicInteger();
      CountDownLatch release = new CountDownLatch(1);
      ConcurrentSingleFlightCache<Vector3i, String, String> cache = new ConcurrentSingleFlightCache<>(8, 2, Vector3i::new, (key, context) -> {
         computations.incrementAndGet();
         try {
            release.await(5, TimeUnit.SECONDS);
         } catch (InterruptedException e) {
            throw new RuntimeException(e);
         }

         return context + key.x;
      }, (key, value) -> {});
      ExecutorService executor = Executors.newFixedThreadPool(4);
      try {
         List<Future<String>> results = new ArrayList<>();

         for (int i = 0; i < 4; i++) {
            results.add(executor.submit(() -> cache.get(new Vector3i(1, 2, 3), "v")));
         }

         Thread.sleep(100L);
         release.countDown();

         for (Future<String> result : results) {
            assertEquals("v1", result.get(5, TimeUnit.SECONDS));
         }

         assertEquals(1, computations.get());
      } finally {
         executor.shutdownNow();
      }
   }

   @Test
   void leastRecentlyUsedIsEvictedAndStoredKeysAreCopies() {
      List<String> evicted = new ArrayList<>();
      AtomicInteger computations = new AtomicInteger();
      ConcurrentSingleFlightCache<Vector3i, Object, Integer> cache = new ConcurrentSingleFlightCache<>(
         2, 1, Vector3i::new, (key, context) -> computations.incrementAndGet(), (key, value) -> evicted.add(key.x + "=" + value)
      );
      Vector3i key = new Vector3i(1, 0, 0);
      cache.get(key, "");
      // Mutating the caller's key must not move the stored entry.
      key.x = 2;
      cache.get(key, "");
      cache.get(new Vector3i(1, 0, 0), "");
      cache.get(new Vector3i(3, 0, 0), "");
      assertEquals(List.of("2=2"), evicted);
      assertEquals(3, computations.get());
   }
}
