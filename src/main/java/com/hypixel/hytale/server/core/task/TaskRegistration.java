/*
 * Wraps a scheduled task's Future as a registration whose removal cancels the task without
 * interrupting a run already in progress.
 */
package com.hypixel.hytale.server.core.task;

import com.hypixel.hytale.registry.Registration;

import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import javax.annotation.Nonnull;

/**
 * A registered task; unregistering it cancels the task.
 */
public class TaskRegistration extends Registration {
   @Nonnull
   private final Future<?> task;

   public TaskRegistration(@Nonnull Future<?> task) {
      super(() -> true, () -> task.cancel(false));
      this.task = task;
   }

   /**
    * Keeps the same Future but takes a new enabled check and removal action, so unregistering
    * through this copy runs the given action instead of the cancel.
    */
   public TaskRegistration(@Nonnull TaskRegistration registration, @Nonnull BooleanSupplier isEnabled, @Nonnull Runnable unregister) {
      super(isEnabled, unregister);
      this.task = registration.task;
   }
}
