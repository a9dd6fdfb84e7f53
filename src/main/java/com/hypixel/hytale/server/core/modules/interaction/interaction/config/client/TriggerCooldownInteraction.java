/*
 * A chain step that, when run, writes its cooldown's end time into the entity's CooldownHandler
 * under its own asset id, then finishes at once through SimpleInstantInteraction. RootInteraction
 * reads a root's cooldown with the same COOLDOWN_CODEC.
 */
package com.hypixel.hytale.server.core.modules.interaction.interaction.config.client;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.protocol.InteractionCooldown;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Starts a cooldown, kept under this interaction's id.
 */
public class TriggerCooldownInteraction extends SimpleInstantInteraction {
   /**
    * A cooldown as its length in seconds.
    */
   public static final BuilderCodec<InteractionCooldown> COOLDOWN_CODEC = BuilderCodec.builder(InteractionCooldown.class, InteractionCooldown::new)
      .append(new KeyedCodec<>("Cooldown", Codec.FLOAT), (cooldown, seconds) -> cooldown.cooldown = seconds, cooldown -> cooldown.cooldown)
      .documentation("Length of the cooldown in seconds.")
      .add()
      .build();
   /**
    * Builds on SimpleInstantInteraction's codec. The step's Cooldown key holds an object, as in
    * "Cooldown": {"Cooldown": 1.5}.
    */
   public static final BuilderCodec<TriggerCooldownInteraction> CODEC = BuilderCodec.builder(
         TriggerCooldownInteraction.class, TriggerCooldownInteraction::new, SimpleInstantInteraction.CODEC
      )
      .append(new KeyedCodec<>("Cooldown", COOLDOWN_CODEC), (interaction, cooldown) -> interaction.cooldown = cooldown, interaction -> interaction.cooldown)
      .add()
      .build();
   @Nullable
   protected InteractionCooldown cooldown;

   @Nullable
   public InteractionCooldown getCooldown() {
      return this.cooldown;
   }

   @Override
   protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
      // With no cooldown set, the step does nothing and still finishes. Otherwise a 1.5-second
      // cooldown makes isOnCooldown(id) true for the next 1.5 seconds, and running the step again
      // restarts that period from now.
      if (this.cooldown != null) {
         cooldownHandler.resetCooldown(this.id, this.cooldown.cooldown);
      }
   }
}
