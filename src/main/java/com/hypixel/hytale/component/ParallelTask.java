/*
 * Wraps a fork-join pool. run splits the index range into contiguous slices and submits one task
 * per slice. It joins them all, then appends each slice's forked command buffer to the caller's
 * buffer in slice order. Small runs take a serial path on the calling thread with the original
 * buffer.
 */
package com.hypixel.hytale.component;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.function.ObjIntConsumer;

import javax.annotation.Nonnull;

/**
 * Splits a run over entity indices into up to {@link #size()} parts executed on a fork-join pool. Each part records
 * into its own fork of the command buffer; the forks are appended to it in index order afterwards, so the recorded
 * changes come out in the same order as a serial run.
 */
public final class ParallelTask {
   @Nonnull
   private final ForkJoinPool pool;

   ParallelTask(@Nonnull ForkJoinPool pool) {
      this.pool = pool;
   }

   /**
    * The number of parts a run is split into at most.
    */
   public int size() {
      return this.pool.getParallelism();
   }

   /**
    * Calls {@code action} for every index below {@code count} and waits for all of them; the first failure is thrown
    * once every part has finished.
    */
   public <ECS_TYPE> void run(int count, @Nonnull CommandBuffer<ECS_TYPE> commandBuffer, @Nonnull ObjIntConsumer<CommandBuffer<ECS_TYPE>> action) {
      // Never more parts than indices, so no part is empty; a count of 0 gives 0 parts, and the
      // serial path then does nothing.
      int parts = Math.min(this.size(), count);
      if (parts <= 1) {
         for (int index = 0; index < count; index++) {
            action.accept(commandBuffer, index);
         }

         return;
      }

      @SuppressWarnings("unchecked")
      CommandBuffer<ECS_TYPE>[] forks = new CommandBuffer[parts];
      ForkJoinTask<?>[] tasks = new ForkJoinTask[parts];

      for (int part = 0; part < parts; part++) {
         // Slice bounds use long arithmetic so count times part cannot overflow. For example,
         // count 10 in 4 parts gives 0-2, 2-5, 5-7 and 7-10, with sizes differing by at most one.
         int from = (int)((long)count * part / parts);
         int to = (int)((long)count * (part + 1) / parts);
         // Each part gets its own fork, so parts never write to one buffer concurrently.
         CommandBuffer<ECS_TYPE> fork = commandBuffer.fork();
         forks[part] = fork;
         tasks[part] = this.pool.submit(() -> {
            for (int index = from; index < to; index++) {
               action.accept(fork, index);
            }
         });
      }

      RuntimeException failure = null;

      for (ForkJoinTask<?> task : tasks) {
         try {
            // Every task is joined even after a failure, so no part is still running when the
            // exception leaves run.
            task.join();
         } catch (RuntimeException e) {
            if (failure == null) {
               failure = e;
            }
         }
      }

      if (failure != null) {
         throw failure;
      }

      // Reached only when all parts succeeded; after a failure the forks are dropped and nothing
      // they recorded is appended.
      for (CommandBuffer<ECS_TYPE> fork : forks) {
         commandBuffer.append(fork);
      }
   }
}
