/*
 * Schedules runnables on a supplied ScheduledExecutorService for an owner and tracks each admitted
 * future, so the owner's shutdown can cancel them together. Every scheduling overload funnels into
 * admit. Under admissionLock, admit rejects work while the owner is disabled or the registry is
 * closed, wraps the runnable in a ScheduledTask, schedules it and records the future in liveTasks.
 * A ScheduledTask runs its runnable either on the pool thread or on a caller-supplied executor,
 * waiting for that hand-off to finish. One-shot and failed tasks remove themselves from liveTasks,
 * and other done futures are swept out as the set grows.
 */
package com.hypixel.hytale.server.core.task;

import com.hypixel.hytale.function.consumer.BooleanConsumer;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.registry.Registry;
import com.hypixel.hytale.sneakythrow.SneakyThrow;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class TaskRegistry extends Registry<TaskRegistration> {
   /**
    * Lowest value pruneThreshold may take; the field initializer and pruneIfGrown use the same 64
    * as a literal.
    */
   private static final int MIN_PRUNE_THRESHOLD = 64;
   /**
    * How long runOn waits on a hand-off before checking again whether the scheduled future was
    * cancelled; awaitHandOff uses the same 100 ms as a literal.
    */
   private static final long HAND_OFF_CANCEL_CHECK_MILLIS = 100L;
   @Nonnull
   private final HytaleLogger logger;
   /**
    * Same supplier the base Registry gets as its precondition; admit checks it so scheduling is
    * refused while the owner is not enabled.
    */
   @Nonnull
   private final BooleanSupplier ownerEnabled;
   @Nullable
   private final String ownerNotEnabledMessage;
   @Nonnull
   private final Supplier<ScheduledExecutorService> scheduler;
   /**
    * Holds admitted futures until untrack, pruning or cancelAll drops them, so it can briefly
    * contain futures that are already done.
    */
   @Nonnull
   private final Set<ScheduledFuture<?>> liveTasks = ConcurrentHashMap.newKeySet();
   /**
    * Guards closed and pruneThreshold and makes admission atomic with shutdown: once closed is set
    * under it, no later admit can add to liveTasks.
    */
   @Nonnull
   private final Object admissionLock = new Object();
   private boolean closed;
   /**
    * Size of liveTasks at which the next admit sweeps out done futures.
    */
   private int pruneThreshold = 64;

   public TaskRegistry(
      @Nonnull List<BooleanConsumer> registrations,
      @Nonnull BooleanSupplier precondition,
      @Nullable String preconditionMessage,
      @Nonnull HytaleLogger logger,
      @Nonnull Supplier<ScheduledExecutorService> scheduler
   ) {
      super(registrations, precondition, preconditionMessage, TaskRegistration::new);
      this.logger = logger;
      this.ownerEnabled = precondition;
      this.ownerNotEnabledMessage = preconditionMessage;
      this.scheduler = scheduler;
   }

   @Nonnull
   public static ScheduledThreadPoolExecutor newScheduler(int maxThreads) {
      // Virtual threads are named Scheduled-0, Scheduled-1 and so on; maxThreads becomes the core
      // pool size.
      ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(
         maxThreads, Thread.ofVirtual().name("Scheduled-", 0L).factory()
      );
      // Cancelled futures leave the work queue at once, so their ScheduledTask never runs and
      // never untracks itself; pruneIfGrown later drops such done futures from liveTasks.
      pool.setRemoveOnCancelPolicy(true);
      return pool;
   }

   /**
    * Hands an existing future to the base Registry as a TaskRegistration; it is not added to
    * liveTasks and cancelAll does not touch it.
    */
   public TaskRegistration registerTask(@Nonnull CompletableFuture<Void> task) {
      return this.register(new TaskRegistration(task));
   }

   public TaskRegistration registerTask(@Nonnull ScheduledFuture<Void> task) {
      return this.register(new TaskRegistration(task));
   }

   @Nonnull
   public ScheduledFuture<?> schedule(@Nonnull Runnable task, long delay, @Nonnull TimeUnit unit) {
      // ONCE ignores the period, so 0 is passed.
      return this.admit(task, null, TaskRegistry.Kind.ONCE, delay, 0L, unit);
   }

   @Nonnull
   public ScheduledFuture<?> schedule(@Nonnull Runnable task, long delay, @Nonnull TimeUnit unit, @Nonnull Executor executor) {
      // The null check keeps a null executor from silently meaning "run on the pool thread", which
      // is how admit reads null.
      return this.admit(task, Objects.requireNonNull(executor, "executor"), TaskRegistry.Kind.ONCE, delay, 0L, unit);
   }

   @Nonnull
   public ScheduledFuture<?> scheduleAtFixedRate(@Nonnull Runnable task, long initialDelay, long period, @Nonnull TimeUnit unit) {
      return this.admit(task, null, TaskRegistry.Kind.FIXED_RATE, initialDelay, period, unit);
   }

   @Nonnull
   public ScheduledFuture<?> scheduleAtFixedRate(
      @Nonnull Runnable task, long initialDelay, long period, @Nonnull TimeUnit unit, @Nonnull Executor executor
   ) {
      return this.admit(task, Objects.requireNonNull(executor, "executor"), TaskRegistry.Kind.FIXED_RATE, initialDelay, period, unit);
   }

   @Nonnull
   public ScheduledFuture<?> scheduleWithFixedDelay(@Nonnull Runnable task, long initialDelay, long delay, @Nonnull TimeUnit unit) {
      return this.admit(task, null, TaskRegistry.Kind.FIXED_DELAY, initialDelay, delay, unit);
   }

   @Nonnull
   public ScheduledFuture<?> scheduleWithFixedDelay(
      @Nonnull Runnable task, long initialDelay, long delay, @Nonnull TimeUnit unit, @Nonnull Executor executor
   ) {
      return this.admit(task, Objects.requireNonNull(executor, "executor"), TaskRegistry.Kind.FIXED_DELAY, initialDelay, delay, unit);
   }

   @Override
   public void enable() {
      // Reopens admission; taking the lock orders this with any admit in progress.
      synchronized (this.admissionLock) {
         this.closed = false;
         super.enable();
      }
   }

   @Override
   public void shutdown() {
      // closed is set under the lock and cancelAll runs after it; no admit can add a future in
      // between, because admit checks closed under the same lock.
      synchronized (this.admissionLock) {
         this.closed = true;
         super.shutdown();
      }

      this.cancelAll();
   }

   @Override
   public void shutdownAndCleanup(boolean shutdown) {
      synchronized (this.admissionLock) {
         this.closed = true;
      }

      // Futures are cancelled before the base cleanup runs.
      this.cancelAll();
      super.shutdownAndCleanup(shutdown);
   }

   /**
    * Counts tracked futures, including done ones not yet pruned.
    */
   int getLiveTaskCount() {
      return this.liveTasks.size();
   }

   @Nonnull
   private ScheduledFuture<?> admit(
      @Nonnull Runnable task, @Nullable Executor executor, @Nonnull TaskRegistry.Kind kind, long initialDelay, long period, @Nonnull TimeUnit unit
   ) {
      Objects.requireNonNull(task, "task");
      Objects.requireNonNull(unit, "unit");
      // Only ONCE tasks untrack on success; periodic ones stay tracked until they fail, are
      // cancelled or are pruned once done.
      TaskRegistry.ScheduledTask scheduledTask = new TaskRegistry.ScheduledTask(task, executor, kind == TaskRegistry.Kind.ONCE);

      ScheduledFuture<?> future;
      synchronized (this.admissionLock) {
         // Checked before closed, so a disabled owner's message wins even when the registry is
         // also closed.
         if (!this.ownerEnabled.getAsBoolean()) {
            throw new RejectedExecutionException(this.ownerNotEnabledMessage);
         }

         if (this.closed) {
            throw new RejectedExecutionException("Task registry is shut down");
         }

         // The supplier is asked on every admission, so it decides which scheduler each task lands
         // on.
         ScheduledExecutorService pool = this.scheduler.get();
         this.pruneIfGrown();
         future = switch (kind) {
            case ONCE -> pool.schedule(scheduledTask, initialDelay, unit);
            case FIXED_RATE -> pool.scheduleAtFixedRate(scheduledTask, initialDelay, period, unit);
            case FIXED_DELAY -> pool.scheduleWithFixedDelay(scheduledTask, initialDelay, period, unit);
         };
         // The task may start before this assignment; until then its isCancelled returns false and
         // untrack has nothing to remove.
         scheduledTask.future = future;
         this.liveTasks.add(future);
         // The task may already have completed before its future was known to it
         if (scheduledTask.finished) {
            this.liveTasks.remove(future);
         }
      }

      return future;
   }

   private void pruneIfGrown() {
      // Amortised sweep: at the default 64, reaching 64 entries with 50 still running sets the
      // next threshold to max(64, 100) = 100; with only 10 left it stays 64.
      if (this.liveTasks.size() >= this.pruneThreshold) {
         this.liveTasks.removeIf(Future::isDone);
         this.pruneThreshold = Math.max(64, this.liveTasks.size() * 2);
      }
   }

   private void cancelAll() {
      // cancel(true) interrupts running tasks, including a pool thread blocked in runOn waiting
      // for a hand-off.
      for (ScheduledFuture<?> future : this.liveTasks) {
         future.cancel(true);
      }

      this.liveTasks.clear();
   }

   /**
    * Selects which pool method admit calls.
    */
   private static enum Kind {
      ONCE,
      FIXED_RATE,
      FIXED_DELAY;
   }

   /**
    * What the pool actually runs for each admitted runnable; it logs failures and removes its own
    * future from liveTasks once it will not run again.
    */
   private final class ScheduledTask implements Runnable {
      @Nonnull
      private final Runnable task;
      @Nullable
      private final Executor executor;
      private final boolean once;
      /**
       * Assigned by admit right after scheduling; null before that.
       */
      @Nullable
      private volatile ScheduledFuture<?> future;
      /**
       * Set by untrack before it reads future, so admit can detect a run that finished before
       * future was assigned.
       */
      private volatile boolean finished;

      private ScheduledTask(@Nonnull final Runnable task, @Nullable final Executor executor, final boolean once) {
         this.task = task;
         this.executor = executor;
         this.once = once;
      }

      @Override
      public void run() {
         // Starts true so that any throwable, checked or not, leaves it set when finally runs.
         boolean failed = true;

         try {
            if (this.executor == null) {
               this.runHere();
            } else {
               this.runOn(this.executor);
            }

            failed = false;
         } finally {
            // A failed periodic task will not run again, so it is untracked as well
            if (this.once || failed) {
               this.untrack();
            }
         }
      }

      private void runHere() {
         try {
            this.task.run();
         } catch (Throwable t) {
            this.logFailure(t);
            // Rethrowing makes the pool complete the future exceptionally; for a periodic task,
            // the pool then stops further runs.
            throw t;
         }
      }

      private void runOn(@Nonnull Executor executor) {
         TaskRegistry.ScheduledTask.HandOff run = new TaskRegistry.ScheduledTask.HandOff();

         try {
            // If the executor rejects the hand-off, this is logged at FINE and rethrown, which
            // fails this run and, through run, untracks the task.
            executor.execute(run);
         } catch (Throwable t) {
            TaskRegistry.this.logger.at(Level.FINE).withCause(t).log("%s rejected scheduled task %s", executor, this.task);
            throw t;
         }

         try {
            // Wait for the hand-off, checking periodically whether the scheduled task was cancelled
            do {
               if (awaitHandOff(run)) {
                  return;
               }
            } while (!this.isCancelled());

            // Reached only after cancellation; cancel(false) stops a hand-off that has not started
            // but lets a running one finish, and this run returns without waiting for it.
            run.cancel(false);
         } catch (InterruptedException e) {
            // An interrupt, for example from cancel(true) in cancelAll, abandons the hand-off the
            // same way and restores the thread's interrupt flag.
            run.cancel(false);
            Thread.currentThread().interrupt();
         } catch (CancellationException e) {
            // HandOff.run cancels itself when the scheduled future is cancelled, and that case
            // ends quietly; any other cancellation is logged as dropped and rethrown, so the run
            // fails.
            if (this.isCancelled()) {
               return;
            }

            TaskRegistry.this.logger.at(Level.FINE).log("%s dropped scheduled task %s before it ran", executor, this.task);
            throw e;
         } catch (ExecutionException e) {
            // The task threw on the executor; the unwrapped cause is logged and rethrown, so the
            // scheduled future fails with the task's own throwable.
            Throwable cause = e.getCause();
            this.logFailure(cause);
            throw SneakyThrow.sneakyThrow(cause);
         }
      }

      /**
       * Returns true if the hand-off finished within 100 ms and false on timeout; a failure or
       * cancellation of the hand-off surfaces as an exception.
       */
      private static boolean awaitHandOff(@Nonnull TaskRegistry.ScheduledTask.HandOff run) throws InterruptedException, ExecutionException {
         try {
            run.get(100L, TimeUnit.MILLISECONDS);
            return true;
         } catch (TimeoutException e) {
            return false;
         }
      }

      private void logFailure(@Nonnull Throwable t) {
         // Failures after cancellation, such as those caused by the interrupt from cancel(true),
         // are expected and logged at FINE; all others are logged as SEVERE.
         Level level = this.isCancelled() ? Level.FINE : Level.SEVERE;
         TaskRegistry.this.logger.at(level).withCause(t).log("Scheduled task %s failed", this.task);
      }

      private boolean isCancelled() {
         // Reads the volatile field once; returns false while admit has not yet assigned it.
         ScheduledFuture<?> current = this.future;
         return current != null && current.isCancelled();
      }

      private void untrack() {
         // finished is written before future is read, while admit writes future before reading
         // finished, so at least one of the two sides removes the entry.
         this.finished = true;
         ScheduledFuture<?> current = this.future;
         if (current != null) {
            TaskRegistry.this.liveTasks.remove(current);
         }
      }

      /**
       * Carries the runnable to the caller's executor as a FutureTask with a null result, so runOn
       * can wait on it with a timeout.
       */
      private final class HandOff extends FutureTask<Void> {
         private HandOff() {
            super(ScheduledTask.this.task, null);
         }

         @Override
         public void run() {
            // A hand-off still queued on the executor when the scheduled future is cancelled
            // cancels itself instead of running the task.
            if (ScheduledTask.this.isCancelled()) {
               this.cancel(false);
            } else {
               super.run();
            }
         }

         @Nonnull
         @Override
         public String toString() {
            return "HandOff{" + ScheduledTask.this.task + "}";
         }
      }
   }
}
