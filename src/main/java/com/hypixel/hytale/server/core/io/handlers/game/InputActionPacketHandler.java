/*
 * Turns client input-action packets, registered under packet id 126, into Started, Completed or
 * Canceled player events on the server event bus, keyed by action id. Each id is checked against
 * the input action asset map first. A per-handler set of held ids pairs each accepted Started with
 * at most one later Completed or Canceled. Starts are also throttled to 60 per one-second window,
 * counted across all actions together.
 */
package com.hypixel.hytale.server.core.io.handlers.game;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.event.IEventDispatcher;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.InputActionTrigger;
import com.hypixel.hytale.protocol.packets.player.ClientInputAction;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.inputaction.InputActionDefinition;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.player.PlayerInputActionEvent;
import com.hypixel.hytale.server.core.io.handlers.IPacketHandler;
import com.hypixel.hytale.server.core.io.handlers.IWorldPacketHandler;
import com.hypixel.hytale.server.core.io.handlers.SubPacketHandler;
import com.hypixel.hytale.server.core.modules.interaction.Interactions;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.annotation.Nonnull;

public class InputActionPacketHandler implements SubPacketHandler {
   private static final int MAX_STARTS_PER_WINDOW = 60;
   private static final long EVENT_WINDOW_NANOS = TimeUnit.SECONDS.toNanos(1L);
   private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
   @Nonnull
   private final IPacketHandler packetHandler;
   /**
    * An id is added when its Started is accepted and removed by the first end trigger for it. A
    * second Started for a held id is refused, and an end trigger for an id that is not held is
    * dropped.
    */
   private final Set<String> heldActions = new HashSet<>();
   /**
    * State for allowStart's fixed window: the window's start time in nanoTime units and how many
    * starts it has accepted so far.
    */
   private long windowStartNanos;
   private int startsInWindow;

   public InputActionPacketHandler(@Nonnull IPacketHandler packetHandler) {
      this.packetHandler = packetHandler;
   }

   @Override
   public void registerHandlers() {
      IWorldPacketHandler.registerHandler(this.packetHandler, 126, this::handle);
   }

   private void handle(
      @Nonnull ClientInputAction packet,
      @Nonnull PlayerRef playerRef,
      @Nonnull Ref<EntityStore> ref,
      @Nonnull World world,
      @Nonnull Store<EntityStore> store
   ) {
      // Packets missing either the action id or the trigger are ignored without a log.
      if (packet.actionId != null && packet.trigger != null) {
         Player player = store.getComponent(ref, Player.getComponentType());
         if (player == null) {
            return;
         }

         InputActionDefinition definition = InputActionDefinition.getAssetMap().getAsset(packet.actionId);
         // A definition flagged as unknown is treated like a missing one, so Started is refused
         // for it.
         if (definition != null && definition.isUnknown()) {
            definition = null;
         }

         // End triggers for ids without a definition keep the raw client id. They still only pass
         // if that exact id is held.
         String actionId = definition == null ? packet.actionId : definition.getId();
         if (packet.trigger == InputActionTrigger.Started) {
            if (definition == null) {
               LOGGER.at(Level.FINE).log("Ignoring unknown input action %s from %s", packet.actionId, playerRef.getUsername());
               return;
            }

            Interactions interactions = store.getComponent(ref, Interactions.getComponentType());
            // While interactions override everything, a Started returns before the held set and
            // the rate counter are touched. A matching Completed later finds nothing held and is
            // dropped.
            if (interactions != null && interactions.isOverrideAll()) {
               return;
            }

            if (this.heldActions.contains(actionId)) {
               LOGGER.at(Level.FINE).log("Ignoring repeated Started for input action %s from %s", actionId, playerRef.getUsername());
               return;
            }

            // This runs after the duplicate check, so repeated Starteds for a held action use none
            // of the per-second budget.
            if (!this.allowStart(playerRef)) {
               return;
            }

            this.heldActions.add(actionId);
         } else if (!this.heldActions.remove(actionId)) {
            // remove returned false: the end trigger has no accepted Started, so no event is sent.
            return;
         }

         switch (packet.trigger) {
            case Started:
               dispatch(PlayerInputActionEvent.Started.class, new PlayerInputActionEvent.Started(ref, player, playerRef, actionId));
               break;
            case Completed:
               dispatch(PlayerInputActionEvent.Completed.class, new PlayerInputActionEvent.Completed(ref, player, playerRef, actionId));
               break;
            case Canceled:
               dispatch(PlayerInputActionEvent.Canceled.class, new PlayerInputActionEvent.Canceled(ref, player, playerRef, actionId));
         }
      }
   }

   /**
    * Looks up the dispatcher for this event class and action id, and only dispatches when a
    * listener is registered for that pair.
    */
   private static <E extends PlayerInputActionEvent> void dispatch(@Nonnull Class<E> eventClass, @Nonnull E event) {
      IEventDispatcher<E, E> dispatcher = (IEventDispatcher<E, E>)HytaleServer.get()
         .getEventBus()
         .<E, E>dispatchFor(eventClass, event.getActionId());
      if (!dispatcher.hasListener()) {
         return;
      }

      dispatcher.dispatch(event);
   }

   /**
    * The window is fixed, not sliding. It restarts on the first call at least one second after
    * windowStartNanos. Example: 60 starts within 0.3 s of a reset are accepted, and the 61st at
    * 0.5 s is refused and logged. A start at 1.0 s or later resets the count to 0 and is accepted
    * as the first of the new window.
    */
   private boolean allowStart(@Nonnull PlayerRef playerRef) {
      long now = System.nanoTime();
      if (now - this.windowStartNanos >= EVENT_WINDOW_NANOS) {
         this.windowStartNanos = now;
         this.startsInWindow = 0;
      }

      if (this.startsInWindow >= 60) {
         LOGGER.at(Level.FINE).log("Dropping input action from %s: more than %d presses per second", playerRef.getUsername(), 60);
         return false;
      } else {
         this.startsInWindow++;
         return true;
      }
   }
}
