/*
 * An event that carries the connecting player's PlayerRef and is dispatched with no key, since its
 * key type is Void.
 */
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.event.IEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;

/**
 * Fired when a player has joined and its entity is in the world.
 */
public class PlayerConnectEvent implements IEvent<Void> {
   @Nonnull
   private final PlayerRef playerRef;

   public PlayerConnectEvent(@Nonnull PlayerRef playerRef) {
      this.playerRef = playerRef;
   }

   @Nonnull
   public PlayerRef getPlayerRef() {
      return this.playerRef;
   }
}
