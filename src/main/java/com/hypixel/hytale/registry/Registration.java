/*
 * Holds one registration's on/off state: it counts as registered while its own flag is set and the
 * supplied enabled check passes, and the first unregister clears the flag and runs the supplied
 * undo action.
 */
package com.hypixel.hytale.registry;

import java.util.function.BooleanSupplier;

import javax.annotation.Nonnull;

/**
 * Something registered with a {@link Registry}: it stays registered until {@link #unregister()} is called, and counts
 * as registered only while its owner is enabled.
 */
public class Registration {
   @Nonnull
   private final BooleanSupplier isEnabled;
   @Nonnull
   private final Runnable unregister;
   private volatile boolean registered = true;

   public Registration(@Nonnull BooleanSupplier isEnabled, @Nonnull Runnable unregister) {
      this.isEnabled = isEnabled;
      this.unregister = unregister;
   }

   public boolean isRegistered() {
      return this.registered && this.isEnabled.getAsBoolean();
   }

   /** Undoes the registration; later calls do nothing. */
   public void unregister() {
      if (this.registered) {
         // The flag is cleared before the action runs, so an unregister call made from inside the
         // action returns at once.
         this.registered = false;
         this.unregister.run();
      }
   }

   @Nonnull
   @Override
   public String toString() {
      return "registered=" + this.isRegistered();
   }
}
