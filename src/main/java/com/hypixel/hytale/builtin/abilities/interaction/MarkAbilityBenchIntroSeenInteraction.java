/*
 * An instant interaction that puts the AbilityBenchIntro marker on the entity running it; that
 * marker is what OpenAbilityBenchInteraction checks before it shows the introduction page.
 */
package com.hypixel.hytale.builtin.abilities.interaction;

import com.hypixel.hytale.builtin.abilities.component.AbilityBenchIntro;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Records that the entity running it has seen the ability bench introduction.
 */
public class MarkAbilityBenchIntroSeenInteraction extends SimpleInstantInteraction {
   /**
    * Adds no keys beyond SimpleInstantInteraction's.
    */
   @Nonnull
   public static final BuilderCodec<MarkAbilityBenchIntroSeenInteraction> CODEC = BuilderCodec.builder(
         MarkAbilityBenchIntroSeenInteraction.class, MarkAbilityBenchIntroSeenInteraction::new, SimpleInstantInteraction.CODEC
      )
      .documentation("Records that the player has seen the ability bench introduction, so the bench opens without it.")
      .build();

   @Override
   protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
      Ref<EntityStore> ref = context.getEntity();
      CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
      // A missing or removed entity, or no command buffer, leaves the run with nothing to do.
      if (ref != null && ref.isValid() && commandBuffer != null) {
         // Queued through the command buffer, so the marker appears when the buffer is applied;
         // putting it on an entity that already has it just sets the same shared instance again.
         commandBuffer.putComponent(ref, AbilityBenchIntro.getComponentType(), AbilityBenchIntro.INSTANCE);
      }
   }
}
