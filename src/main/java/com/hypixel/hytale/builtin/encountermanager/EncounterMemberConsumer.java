/*
 * Interface for encounter state components. EncounterManagerPlugin's systems call it, passing the
 * encounter entity's ref alongside each player's ref.
 */
package com.hypixel.hytale.builtin.encountermanager;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Part of an encounter's state that it applies to the encounter's members, the players taking part. Each tick the
 * encounter calls {@link #beginTick} once, then {@link #applyToPlayer} for each member; a player who leaves is
 * reverted and then forgotten.
 */
public interface EncounterMemberConsumer extends Component<EntityStore> {
   /**
    * Runs once per tick per encounter, before that tick's member calls.
    */
   void beginTick(@Nonnull ComponentAccessor<EntityStore> accessor);

   void applyToPlayer(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> encounterRef, @Nonnull Ref<EntityStore> playerRef);

   /**
    * Called when the encounter entity is removed, and always before forgetPlayer for the same
    * player.
    */
   void revertPlayer(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> encounterRef, @Nonnull Ref<EntityStore> playerRef);

   /**
    * Takes no accessor, so it can only drop what the implementation keeps for that ref. It is
    * called both when an encounter is removed and when a player is removed.
    */
   void forgetPlayer(@Nonnull Ref<EntityStore> playerRef);
}
