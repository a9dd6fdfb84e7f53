/*
 * Keeps the list of world events running in one world, stored as an entity store resource.
 * EventStartAction appends to the list and EventStopAction removes from it. Each Event's location
 * list is filled in later, when its location search completes. The package-private flag is read
 * and set by the plugin's ticking system, so that the global events start only once per world.
 */
package com.hypixel.hytale.builtin.adventure.worldevents;

import com.hypixel.hytale.builtin.adventure.worldevents.util.Vector3iList;
import com.hypixel.hytale.component.Resource;
import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * The world events running in a world.
 */
public class ActiveWorldEvents implements Resource<EntityStore> {
   /**
    * Events are appended as they start and removed by a predicate, so the list keeps start order.
    */
   private final List<ActiveWorldEvents.Event> events = new ArrayList<>();
   /** Set once the active global events have been started in this world. */
   boolean globalEventsStarted;

   @Nonnull
   public static ResourceType<EntityStore, ActiveWorldEvents> getResourceType() {
      return WorldEventsPlugin.get().getActiveEventsResourceType();
   }

   /**
    * The running events, in start order.
    */
   @Nonnull
   public List<ActiveWorldEvents.Event> getEvents() {
      return this.events;
   }

   @Nonnull
   @Override
   public ActiveWorldEvents clone() {
      ActiveWorldEvents copy = new ActiveWorldEvents();
      // The clone holds the same Event objects, not copies. Its globalEventsStarted flag is not
      // copied and begins false.
      copy.events.addAll(this.events);
      return copy;
   }

   /**
    * One running event: its id, the record it was started from and the positions its location found (empty until
    * the search completes).
    */
   public static class Event {
      @Nonnull
      public final UUID uuid;
      @Nonnull
      public final WorldEventRecord record;
      @Nonnull
      public final Vector3iList locations = new Vector3iList();

      public Event(@Nonnull UUID uuid, @Nonnull WorldEventRecord record) {
         this.uuid = uuid;
         this.record = record;
      }
   }
}
