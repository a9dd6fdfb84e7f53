/*
 * Keeps the undo steps for everything an owner registered in a shared list. register checks that
 * the registration is live, adds an undo step to the list and returns the owner's wrapped form,
 * whose state also depends on this registry's enabled flag. Unregistering the wrapper removes that
 * step and undoes the original, and shutdownAndCleanup clears the flag and runs every remaining
 * step. register does not call checkPrecondition; callers make that check themselves.
 */
package com.hypixel.hytale.registry;

import com.hypixel.hytale.function.consumer.BooleanConsumer;

import java.util.List;
import java.util.function.BooleanSupplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Tracks what an owner (a plugin, the server) registered, so that all of it is undone when the owner shuts down.
 * Each registration is handed back wrapped: it counts as registered only while this registry is enabled, and its
 * unregister action is added to the owner's list of clean-ups.
 */
public abstract class Registry<T extends Registration> {
   @Nonnull
   private final List<BooleanConsumer> registrations;
   @Nonnull
   private final BooleanSupplier precondition;
   @Nullable
   private final String preconditionMessage;
   @Nonnull
   private final Registry.RegistrationWrapFunction<T> wrappingFunction;
   private volatile boolean enabled = true;

   protected Registry(
      @Nonnull List<BooleanConsumer> registrations,
      @Nonnull BooleanSupplier precondition,
      @Nullable String preconditionMessage,
      @Nonnull Registry.RegistrationWrapFunction<T> wrappingFunction
   ) {
      this.registrations = registrations;
      this.precondition = precondition;
      this.preconditionMessage = preconditionMessage;
      this.wrappingFunction = wrappingFunction;
   }

   /** Throws when the owner does not allow registrations now. */
   public void checkPrecondition() {
      if (!this.precondition.getAsBoolean()) {
         throw new IllegalStateException(this.preconditionMessage);
      }
   }

   public boolean isEnabled() {
      return this.enabled;
   }

   public void enable() {
      this.enabled = true;
   }

   public void shutdown() {
      this.enabled = false;
   }

   @Nonnull
   public T register(@Nonnull T registration) {
      if (!registration.isRegistered()) {
         throw new IllegalArgumentException("Registration is not registered: " + registration);
      }
      // The undo step ignores the shutdown flag it receives and only unregisters.
      BooleanConsumer cleanup = shutdown -> registration.unregister();
      this.registrations.add(cleanup);
      // The wrapper reports registered only while this registry is enabled and the original is
      // still registered, so shutdown() alone makes every wrapper report false without undoing
      // anything.
      return this.wrappingFunction.wrap(registration, () -> this.enabled && registration.isRegistered(), () -> {
         // The step is removed first, so a later shutdownAndCleanup does not run it again for a
         // registration already undone.
         this.registrations.remove(cleanup);
         registration.unregister();
      });
   }

   /** Disables this registry and undoes every registration, newest first. */
   public void shutdownAndCleanup(boolean shutdown) {
      this.enabled = false;
      // Walking from the end removes by index without shifting the remaining entries; with A, B
      // and C added in that order, C is undone first and A last.
      for (int i = this.registrations.size() - 1; i >= 0; i--) {
         this.registrations.remove(i).accept(shutdown);
      }
   }

   @FunctionalInterface
   public interface RegistrationWrapFunction<T extends Registration> {
      @Nonnull
      T wrap(@Nonnull T registration, @Nonnull BooleanSupplier isEnabled, @Nonnull Runnable unregister);
   }
}
