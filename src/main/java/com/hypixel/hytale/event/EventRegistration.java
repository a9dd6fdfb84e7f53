/*
 * Wraps the removal action returned by EventBus.register, together with an enabled check, into a
 * Registration that EventRegistry records for its owner.
 */
package com.hypixel.hytale.event;

import com.hypixel.hytale.registry.Registration;

import java.util.function.BooleanSupplier;

import javax.annotation.Nonnull;

/**
 * A listener registered on the event bus; unregistering removes it.
 */
public class EventRegistration extends Registration {
   public EventRegistration(@Nonnull BooleanSupplier isEnabled, @Nonnull Runnable unregister) {
      super(isEnabled, unregister);
   }

   public EventRegistration(@Nonnull EventRegistration registration, @Nonnull BooleanSupplier isEnabled, @Nonnull Runnable unregister) {
      super(isEnabled, unregister);
   }
}
