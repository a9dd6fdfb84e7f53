/*
 * An instant interaction that shows AbilityBenchIntroPage to a player who lacks the
 * AbilityBenchIntro marker, which MarkAbilityBenchIntroSeenInteraction adds. Both the marker check
 * and the player lookups read the using entity through the context's command buffer.
 */
package com.hypixel.hytale.builtin.abilities.interaction;

import com.hypixel.hytale.builtin.abilities.component.AbilityBenchIntro;
import com.hypixel.hytale.builtin.abilities.page.AbilityBenchIntroPage;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Opens the ability bench for the player using it: the introduction page first, until the player
 * has seen it.
 */
public class OpenAbilityBenchInteraction extends SimpleInstantInteraction {
   @Nonnull
   public static final BuilderCodec<OpenAbilityBenchInteraction> CODEC = BuilderCodec.builder(
         OpenAbilityBenchInteraction.class, OpenAbilityBenchInteraction::new, SimpleInstantInteraction.CODEC
      )
      .documentation("Opens the ability bench: its introduction page while the player has not seen it.")
      .build();

   @Override
   protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
      Ref<EntityStore> ref = context.getEntity();
      CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
      // Returns once the marker is present, so a player who has seen the introduction gets no page
      // from this run; an invalid entity or a missing buffer also ends it.
      if (ref == null || !ref.isValid() || commandBuffer == null || commandBuffer.getComponent(ref, AbilityBenchIntro.getComponentType()) != null) {
         return;
      }

      // Both components are needed: the page is built from the PlayerRef and opened through the
      // Player's page manager, so an entity that is not a player gets nothing.
      Player player = commandBuffer.getComponent(ref, Player.getComponentType());
      PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
      if (player != null && playerRef != null) {
         player.getPageManager().openCustomPage(new AbilityBenchIntroPage(playerRef));
      }
   }
}
