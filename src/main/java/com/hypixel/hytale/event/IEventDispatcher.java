/*
 * EventBus.dispatchFor returns these over a fixed snapshot of listeners, and dispatch runs them in
 * that order.
 */
package com.hypixel.hytale.event;

import javax.annotation.Nonnull;

/**
 * Hands events of one class (and one key) to the listeners registered for them.
 */
public interface IEventDispatcher<EventType, ReturnType> {
   /** Whether any listener would see a dispatched event, so building the event can be skipped. */
   boolean hasListener();

   @Nonnull
   ReturnType dispatch(@Nonnull EventType event);
}
