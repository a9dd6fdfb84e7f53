package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.interaction.InteractionSimulationHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.data.Collector;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.data.CollectorTag;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The component an entity runs its interaction chains with: the player it belongs to, or null with
 * the simulation handler playing the client's part. Also walks a chain's interactions for a
 * {@link Collector} without running them.
 */
public class InteractionManager implements Component<EntityStore> {
   @Nullable
   private final Player player;
   @Nonnull
   private final InteractionSimulationHandler simulationHandler;

   public InteractionManager(@Nullable Player player, @Nonnull InteractionSimulationHandler simulationHandler) {
      this.player = player;
      this.simulationHandler = simulationHandler;
   }

   /**
    * Hands the root's interactions in order to the collector. An id with no loaded interaction is
    * entered as null so that the collector's into and outof stay paired.
    */
   public static void walkChain(@Nonnull Collector collector, @Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull RootInteraction root) {
      collector.start();
      String[] ids = root.getInteractionIds();

      for (int i = 0; i < ids.length; i++) {
         Interaction interaction = Interaction.getAssetMap().getAsset(ids[i]);
         if (interaction == null || !collector.collect(new CollectorTag(type, i), context, interaction)) {
            collector.into(context, interaction);
            collector.outof();
         }
      }

      collector.finished();
   }

   @Nonnull
   @Override
   public InteractionManager clone() {
      return new InteractionManager(this.player, this.simulationHandler);
   }
}
