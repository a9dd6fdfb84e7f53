/*
 * Defines the search for event positions and its config type. A Config is decoded through
 * TYPE_CODEC and turned into a fresh EventLocation by create(). find() then runs against a world's
 * store.
 */
package com.hypixel.hytale.builtin.adventure.worldevents.condition.location;

import com.hypixel.hytale.builtin.adventure.worldevents.util.Vector3iList;
import com.hypixel.hytale.codec.lookup.CodecMapCodec;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

/**
 * Finds candidate block positions in a world for a world event.
 */
public interface EventLocation {
   /**
    * Returns a future so that a search may finish later. EventStartAction copies the result into
    * the event when it completes.
    */
   @Nonnull
   CompletableFuture<Vector3iList> find(@Nonnull Store<EntityStore> store);

   /**
    * The configuration of a location kind; TYPE_CODEC picks the kind by its "Type" key.
    */
   interface Config {
      /**
       * Shared lookup of location kinds, chosen by the config's "Type" key when decoding.
       */
      CodecMapCodec<EventLocation.Config> TYPE_CODEC = new CodecMapCodec<>("Type");

      @Nonnull
      EventLocation create();
   }
}
