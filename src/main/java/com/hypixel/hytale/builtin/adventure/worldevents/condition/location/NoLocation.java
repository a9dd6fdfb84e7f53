/*
 * Implements the empty location. It finds no positions and is used as the default when a record
 * has no location.
 */
package com.hypixel.hytale.builtin.adventure.worldevents.condition.location;

import com.hypixel.hytale.builtin.adventure.worldevents.util.Vector3iList;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

/**
 * A location that finds no positions.
 */
public class NoLocation implements EventLocation {
   @Nonnull
   @Override
   public CompletableFuture<Vector3iList> find(@Nonnull Store<EntityStore> store) {
      // Already completed, so the caller's whenComplete runs at once and copies in an empty list.
      return CompletableFuture.completedFuture(new Vector3iList());
   }

   public static class Config implements EventLocation.Config {
      /**
       * Shared instance, returned by WorldEventRecord.location() for every record without a
       * location.
       */
      public static final NoLocation.Config INSTANCE = new NoLocation.Config();

      @Nonnull
      @Override
      public EventLocation create() {
         return new NoLocation();
      }
   }
}
