/*
 * Checks that a TaskRegistry built over a two-thread scheduler runs what it is given, stops
 * counting one-shot tasks once they finish, and passes repeating work to an executor the caller
 * supplies. It also checks that shutdown cancels every tracked task and refuses new ones. The
 * registry reads the test's AtomicBoolean through a supplier and gets the pool through another
 * supplier. JUnit makes a new instance for each test method, so each test starts with a fresh
 * pool, flag and registry.
 */
package com.hypixel.hytale.server.core.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.function.consumer.BooleanConsumer;
import com.hypixel.hytale.logger.HytaleLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TaskRegistryTest {
   private final ScheduledThreadPoolExecutor pool = TaskRegistry.newScheduler(2);
   /**
    * Read through enabled::get each time, so setting it false later in the shutdown test changes
    * the registry's answer without rebuilding it.
    */
   private final AtomicBoolean enabled = new AtomicBoolean(true);
   private final List<BooleanConsumer> registrations = new ArrayList<>();
   private final TaskRegistry registry = new TaskRegistry(
      this.registrations, this.enabled::get, "owner disabled", HytaleLogger.get("TaskRegistryTest"), () -> this.pool
   );

   @AfterEach
   void stop() {
      // shutdownNow also stops tasks left scheduled an hour ahead, so no pool thread outlives the
      // test.
      this.pool.shutdownNow();
   }

   @Test
   void scheduledTasksRunAndOneShotsUntrack() throws Exception {
      CountDownLatch ran = new CountDownLatch(1);
      // get waits until the one-shot has run, so a live count of zero right after shows the
      // registry has already dropped it.
      this.registry.schedule(ran::countDown, 1L, TimeUnit.MILLISECONDS).get(5L, TimeUnit.SECONDS);
      assertTrue(ran.await(5L, TimeUnit.SECONDS));
      assertEquals(0, this.registry.getLiveTaskCount());

      CountDownLatch handedOff = new CountDownLatch(3);
      var executor = Executors.newSingleThreadExecutor();
      // A 1 ms period handed off to the single-thread executor; the latch of 3 proves at least
      // three runs reached that executor.
      ScheduledFuture<?> repeating = this.registry.scheduleAtFixedRate(handedOff::countDown, 0L, 1L, TimeUnit.MILLISECONDS, executor);
      assertTrue(handedOff.await(5L, TimeUnit.SECONDS));
      // Cancelled before the executor shuts down, so no later run is handed to an executor that is
      // closed.
      repeating.cancel(false);
      executor.shutdownNow();
   }

   @Test
   void shutdownCancelsTrackedTasksAndRefusesNewOnes() {
      ScheduledFuture<?> later = this.registry.schedule(() -> {}, 1L, TimeUnit.HOURS);
      ScheduledFuture<?> repeating = this.registry.scheduleWithFixedDelay(() -> {}, 1L, 1L, TimeUnit.HOURS);
      // Both the delayed one-shot and the repeating task count as live until shutdown.
      assertEquals(2, this.registry.getLiveTaskCount());
      this.registry.shutdown();
      assertTrue(later.isCancelled() && repeating.isCancelled());
      assertEquals(0, this.registry.getLiveTaskCount());
      assertThrows(RejectedExecutionException.class, () -> this.registry.schedule(() -> {}, 1L, TimeUnit.SECONDS));

      // enable() reopens the registry, yet with the owner flag false scheduling is still refused,
      // so both conditions must hold.
      this.registry.enable();
      this.enabled.set(false);
      assertThrows(RejectedExecutionException.class, () -> this.registry.schedule(() -> {}, 1L, TimeUnit.SECONDS));
   }
}
