/*
 * Tests WorkPool: band shares and bucket weights, serial keys, work split inside one item, and
 * closing a scope. Most items are built by item(), which puts them in the URGENT band at priority
 * 0. Items are submitted to scopes from the default bucket, and each test waits at most ten
 * seconds on the returned futures. The pool is stopped with shutdownNow after every test, so its
 * workers do not outlive the test.
 */
package com.hypixel.hytale.server.core.work;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class WorkPoolTest {
   /**
    * JUnit creates a new test instance for each method, so every test gets its own pool.
    */
   private final WorkPool pool = new WorkPool(4);

   @AfterEach
   void shutdown() {
      // This runs after each test, whether it passed or failed.
      this.pool.shutdownNow();
   }

   /**
    * Wraps a supplier as a WorkItem with the given serial key. The closing test passes null for no
    * key. The priority is set here so all test items compete equally in the URGENT band.
    */
   private static <T> WorkItem<T> item(Object serialKey, Supplier<T> body) {
      WorkItem<T> item = new WorkItem<T>(serialKey) {
         @Override
         protected T run() {
            return body.get();
         }
      };
      item.setPriority(WorkBand.URGENT, 0.0F);
      return item;
   }

   @Test
   void bandSharesAndBucketWeightsAreClampedAndReset() {
      assertEquals(1.0F, this.pool.getBandShare(WorkBand.URGENT));
      assertEquals(0.8F, this.pool.getBandShare(WorkBand.NORMAL));
      assertEquals(0.25F, this.pool.getBandShare(WorkBand.LOW));
      // Shares are clamped: 0 is raised to 0.01. For NaN, the next lines expect 1.0.
      this.pool.setBandShare(WorkBand.LOW, 0.0F);
      assertEquals(0.01F, this.pool.getBandShare(WorkBand.LOW));
      this.pool.setBandShare(WorkBand.HIGH, Float.NaN);
      assertEquals(1.0F, this.pool.getBandShare(WorkBand.HIGH));

      assertEquals(2.0F, this.pool.getChunksBucket().getWeight());
      // A weight tuned before the bucket exists seeds it at registration.
      this.pool.setBucketWeight("Later", 500.0F);
      WorkBucket later = this.pool.registerBucket("Later", 3.0F);
      // The tuned 500 seeds the new bucket but is clamped to 100. The 3 given at registration is
      // kept as the bucket's default.
      assertEquals(100.0F, later.getWeight());
      // A second registration under the same name returns the existing bucket, and its weight 1
      // does not replace the default.
      assertSame(later, this.pool.registerBucket("Later", 1.0F));
      this.pool.resetBucketWeights();
      // Reset restores 3, the weight from the first registration, not the tuned value or the later
      // 1.
      assertEquals(3.0F, later.getWeight());
   }

   @Test
   void itemsWithOneSerialKeyNeverOverlap() throws Exception {
      WorkScope scope = this.pool.getDefaultBucket().newScope("serial");
      AtomicInteger running = new AtomicInteger();
      AtomicInteger maxRunning = new AtomicInteger();
      Object key = new Object();
      List<CompletableFuture<Integer>> futures = new ArrayList<>();

      for (int i = 0; i < 8; i++) {
         futures.add(scope.submit(item(key, () -> {
            // maxRunning keeps the highest number of items seen running at once. Any overlap would
            // push it past 1.
            maxRunning.accumulateAndGet(running.incrementAndGet(), Math::max);
            // The 5 ms pause keeps each item busy long enough for an overlap to show.
            sleep(5L);
            running.decrementAndGet();
            return 1;
         })));
      }

      for (CompletableFuture<Integer> future : futures) {
         assertEquals(1, future.get(10L, TimeUnit.SECONDS));
      }

      assertEquals(1, maxRunning.get());
   }

   @Test
   void runPartsRunsEveryPartAndRethrowsAFailure() throws Exception {
      WorkScope scope = this.pool.getDefaultBucket().newScope("parts");
      AtomicInteger done = new AtomicInteger();
      // This item uses the constructor without a serial key.
      WorkItem<Integer> parent = new WorkItem<>() {
         @Override
         protected Integer run() {
            List<Runnable> parts = new ArrayList<>();

            for (int i = 0; i < 16; i++) {
               parts.add(done::incrementAndGet);
            }

            // runParts returns only after all 16 parts have run, so done reads 16 here.
            this.runParts(parts);
            return done.get();
         }
      };
      parent.setPriority(WorkBand.URGENT, 0.0F);
      assertEquals(16, scope.submit(parent).get(10L, TimeUnit.SECONDS));
      // Once the item has finished, calling runParts from outside run throws
      // IllegalStateException.
      assertThrows(IllegalStateException.class, () -> parent.runParts(List.of()));

      WorkItem<Void> failing = new WorkItem<>() {
         @Override
         protected Void run() {
            // One part succeeds and one throws. The item's future must then fail with that
            // ArithmeticException as its direct cause.
            this.runParts(List.of(() -> {}, () -> {
               throw new ArithmeticException("part");
            }));
            return null;
         }
      };
      ExecutionException e = assertThrows(ExecutionException.class, () -> scope.submit(failing).get(10L, TimeUnit.SECONDS));
      assertInstanceOf(ArithmeticException.class, e.getCause());
   }

   @Test
   void closedScopeDrainsAndRejectsNewItems() throws Exception {
      WorkScope scope = this.pool.getDefaultBucket().newScope("closing");
      CountDownLatch release = new CountDownLatch(1);
      // The item blocks until release is counted down or ten seconds pass. await returns true only
      // when released.
      CompletableFuture<Boolean> pending = scope.submit(item(null, () -> {
         try {
            return release.await(10L, TimeUnit.SECONDS);
         } catch (InterruptedException e) {
            throw new IllegalStateException(e);
         }
      }));
      // close returns at once with a future that completes only after the item still running has
      // finished.
      CompletableFuture<Void> drained = scope.close();
      // After close, even an already completed item is rejected.
      assertThrows(RejectedExecutionException.class, () -> scope.submit(WorkItem.completed(1)));
      assertFalse(drained.isDone());
      // Releasing the blocked item lets the scope drain, so drained can complete.
      release.countDown();
      drained.get(10L, TimeUnit.SECONDS);
      assertTrue(pending.get());
      // A drained scope is also removed from the pool's list of scopes.
      assertFalse(this.pool.getScopes().contains(scope));
   }

   /**
    * Turns interruption into an unchecked exception so it can be called from inside a Supplier.
    */
   private static void sleep(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         throw new IllegalStateException(e);
      }
   }
}
