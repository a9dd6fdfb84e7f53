/*
 * Adds a running event to a world's ActiveWorldEvents and then starts the asynchronous location
 * search from the record's location config. The event is in the list before any positions are
 * known. Its locations stay empty until the search future completes, and they stay empty for good
 * if the search fails or yields null.
 */
package com.hypixel.hytale.builtin.adventure.worldevents.action;

import com.hypixel.hytale.builtin.adventure.worldevents.ActiveWorldEvents;
import com.hypixel.hytale.builtin.adventure.worldevents.WorldEventRecord;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Starts a world event in a world: the event runs at once and its location is searched; the positions found are
 * kept with it. Runs on the world's thread.
 */
public final class EventStartAction {
   private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

   private EventStartAction() {
   }

   /**
    * An event already running in the world under the same id is not started twice; records without an id are
    * ignored.
    */
   public static void startEvent(@Nonnull Store<EntityStore> store, @Nonnull WorldEventRecord record) {
      if (record.id() == null) {
         return;
      }

      ActiveWorldEvents active = store.getResource(ActiveWorldEvents.getResourceType());
      // Linear scan by UUID. Each world holds few events, and the loop stops at the first match.
      for (ActiveWorldEvents.Event running : active.getEvents()) {
         if (running.uuid.equals(record.id())) {
            return;
         }
      }

      ActiveWorldEvents.Event event = new ActiveWorldEvents.Event(record.id(), record);
      // The event is added before the search starts, so it counts as running, and can be stopped,
      // while its positions are still unknown.
      active.getEvents().add(event);
      record.location().create().find(store).whenComplete((found, throwable) -> {
         if (throwable != null) {
            // On failure the event keeps running with no locations. Only a warning is logged.
            LOGGER.atWarning().withCause(throwable).log("Failed to find a location for world-event %s", record.id());
         } else if (found != null) {
            event.locations.copy(found);
         }
      });
   }
}
