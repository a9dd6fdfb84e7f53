/*
 * Removes from a world's ActiveWorldEvents every event that the caller's predicate matches against
 * the given id.
 */
package com.hypixel.hytale.builtin.adventure.worldevents.action;

import com.hypixel.hytale.builtin.adventure.worldevents.ActiveWorldEvents;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;
import java.util.function.BiPredicate;

import javax.annotation.Nonnull;

/**
 * Stops the running world events of a world that the predicate selects for the id. Runs on the world's thread.
 */
public final class EventStopAction {
   private EventStopAction() {
   }

   /**
    * Returns whether any event was stopped.
    */
   public static boolean stopEvent(
      @Nonnull Store<EntityStore> store, @Nonnull UUID id, @Nonnull BiPredicate<ActiveWorldEvents.Event, UUID> predicate
   ) {
      // removeIf removes every matching event, not just the first, and returns true if at least
      // one was removed.
      return store.getResource(ActiveWorldEvents.getResourceType()).getEvents().removeIf(event -> predicate.test(event, id));
   }
}
