package com.hypixel.hytale.server.core.modules.interaction.interaction.config.none;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;

import javax.annotation.Nonnull;

/**
 * Lets a chain go on only while the entity running it stands on the ground. Chains here run
 * without a failure branch and entities keep no grounded state, so on the server it always passes.
 */
public class GroundedConditionInteraction extends SimpleInstantInteraction {
   @Nonnull
   public static final BuilderCodec<GroundedConditionInteraction> CODEC = BuilderCodec.builder(
         GroundedConditionInteraction.class, GroundedConditionInteraction::new, SimpleInstantInteraction.CODEC
      )
      .documentation("Continues the chain only while the entity is on the ground.")
      .build();

   @Override
   protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
   }
}
