/*
 * Base event holding the player's entity ref and its Player component, both fixed at construction;
 * each subclass chooses the key type.
 */
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.event.IEvent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * An event about a player's entity, keyed by {@code KeyType}.
 */
public abstract class PlayerEvent<KeyType> implements IEvent<KeyType> {
   @Nonnull
   private final Ref<EntityStore> ref;
   @Nonnull
   private final Player player;

   protected PlayerEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Player player) {
      this.ref = ref;
      this.player = player;
   }

   @Nonnull
   @Override
   public String toString() {
      // Player does not override toString, so it prints here in the default object form.
      return "PlayerEvent{ref=" + this.ref + ", player=" + this.player + "}";
   }
}
