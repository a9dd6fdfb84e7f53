/*
 * Carries the world that is being removed, and the reason, to listeners keyed by a string.
 */
package com.hypixel.hytale.server.core.universe.world.events;

import com.hypixel.hytale.event.IEvent;
import com.hypixel.hytale.server.core.universe.world.World;

import javax.annotation.Nonnull;

/**
 * Dispatched when a world leaves the universe: stopped normally, or after it crashed (EXCEPTIONAL).
 */
public class RemoveWorldEvent implements IEvent<String> {
   @Nonnull
   private final World world;
   /**
    * Never null; both fields are set once at construction and never change.
    */
   @Nonnull
   private final RemoveWorldEvent.RemovalReason removalReason;

   public RemoveWorldEvent(@Nonnull World world, @Nonnull RemoveWorldEvent.RemovalReason removalReason) {
      this.world = world;
      this.removalReason = removalReason;
   }

   @Nonnull
   public World getWorld() {
      return this.world;
   }

   @Nonnull
   public RemoveWorldEvent.RemovalReason getRemovalReason() {
      return this.removalReason;
   }

   /**
    * Only two outcomes exist, so a listener can tell a normal stop from a crash with one
    * comparison.
    */
   public static enum RemovalReason {
      GENERAL,
      EXCEPTIONAL;
   }
}
