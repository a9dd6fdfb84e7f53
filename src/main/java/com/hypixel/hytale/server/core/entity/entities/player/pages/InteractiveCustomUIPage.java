/*
 * Adds event handling to a custom page: PageManager decodes the event data the player sends for
 * this page with eventDataCodec. It then passes the result to handleDataEvent together with the
 * player's entity and store.
 */
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * A custom page that takes events from the player, whose data it decodes with its codec.
 */
public abstract class InteractiveCustomUIPage<T> extends CustomUIPage {
   @Nonnull
   protected final BuilderCodec<T> eventDataCodec;

   protected InteractiveCustomUIPage(@Nonnull PlayerRef playerRef, @Nonnull CustomPageLifetime lifetime, @Nonnull BuilderCodec<T> eventDataCodec) {
      super(playerRef, lifetime);
      this.eventDataCodec = eventDataCodec;
   }

   /**
    * Runs after decoding, so data is never raw JSON here.
    */
   public abstract void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull T data);
}
