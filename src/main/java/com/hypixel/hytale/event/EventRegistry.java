/*
 * Each register call first checks the registry's precondition, then registers the listener on the
 * shared bus. It records the bus's removal action as an always-enabled EventRegistration through
 * the inherited register. The keyed overload ties the key type K to the event's IBaseEvent<K>, so
 * a key of the wrong type does not compile.
 */
package com.hypixel.hytale.event;

import com.hypixel.hytale.function.consumer.BooleanConsumer;
import com.hypixel.hytale.registry.Registry;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 * An owner's (a plugin's) view of the event bus: what it registers is removed again when the owner stops.
 */
public class EventRegistry extends Registry<EventRegistration> {
   @Nonnull
   private final EventBus bus;

   public EventRegistry(
      @Nonnull List<BooleanConsumer> registrations, @Nonnull BooleanSupplier precondition, String preconditionMessage, @Nonnull EventBus bus
   ) {
      super(registrations, precondition, preconditionMessage, EventRegistration::new);
      this.bus = bus;
   }

   @Nonnull
   public <E extends IBaseEvent<?>> EventRegistration register(@Nonnull Class<? super E> eventClass, @Nonnull Consumer<? super E> listener) {
      this.checkPrecondition();
      return this.register(new EventRegistration(() -> true, this.bus.register(eventClass, listener)));
   }

   @Nonnull
   public <K, E extends IBaseEvent<K>> EventRegistration register(
      @Nonnull Class<? super E> eventClass, @Nonnull K key, @Nonnull Consumer<? super E> listener
   ) {
      this.checkPrecondition();
      return this.register(new EventRegistration(() -> true, this.bus.register(eventClass, key, listener)));
   }
}
