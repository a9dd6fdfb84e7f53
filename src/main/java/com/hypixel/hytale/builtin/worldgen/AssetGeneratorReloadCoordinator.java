/*
 * Coalesces bursts of reload events into delayed rebuild passes. schedule counts each event and,
 * when no drain is pending, asks the scheduler to run drain after the delay. drain takes and
 * resets the count, reports counts above one, starts the rebuild and, once its stage completes,
 * finish clears the scheduled flag and queues another drain if events arrived meanwhile. The
 * scheduled flag keeps at most one drain queued or running at a time.
 */
package com.hypixel.hytale.builtin.worldgen;

import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

final class AssetGeneratorReloadCoordinator {
   private final long delayMillis;
   @Nonnull
   private final AssetGeneratorReloadCoordinator.DelayedScheduler scheduler;
   @Nonnull
   private final Supplier<? extends CompletionStage<?>> rebuild;
   @Nonnull
   private final IntConsumer coalescedEvents;
   private final AtomicBoolean scheduled = new AtomicBoolean();
   private final AtomicInteger pendingEvents = new AtomicInteger();

   AssetGeneratorReloadCoordinator(
      long delayMillis,
      @Nonnull AssetGeneratorReloadCoordinator.DelayedScheduler scheduler,
      @Nonnull Supplier<? extends CompletionStage<?>> rebuild,
      @Nonnull IntConsumer coalescedEvents
   ) {
      this.delayMillis = delayMillis;
      this.scheduler = scheduler;
      this.rebuild = rebuild;
      this.coalescedEvents = coalescedEvents;
   }

   void schedule() {
      this.pendingEvents.incrementAndGet();
      // Only the caller that flips the flag from false queues a drain; e.g. three calls within the
      // delay add 3 to the count but queue one drain, which then reports 3.
      if (this.scheduled.compareAndSet(false, true)) {
         this.scheduler.schedule(this::drain, this.delayMillis);
      }
   }

   /**
    * Forgets the events counted so far, so a drain already scheduled rebuilds nothing for them.
    */
   void discardPending() {
      this.pendingEvents.set(0);
   }

   private void drain() {
      int eventCount = this.pendingEvents.getAndSet(0);
      // A zero count happens after discardPending; no rebuild runs, but finish still releases the
      // flag.
      if (eventCount == 0) {
         this.finish();
      } else {
         if (eventCount > 1) {
            this.coalescedEvents.accept(eventCount);
         }

         CompletionStage<?> rebuilding;
         try {
            rebuilding = this.rebuild.get();
         } catch (RuntimeException exception) {
            this.finish();
            throw exception;
         }

         rebuilding.whenComplete((ignored, failure) -> this.finish());
      }
   }

   private void finish() {
      this.scheduled.set(false);
      // Events that arrived while a rebuild was running trigger another pass.
      if (this.pendingEvents.get() > 0 && this.scheduled.compareAndSet(false, true)) {
         this.scheduler.schedule(this::drain, this.delayMillis);
      }
   }

   @FunctionalInterface
   interface DelayedScheduler {
      void schedule(@Nonnull Runnable task, long delayMillis);
   }
}
