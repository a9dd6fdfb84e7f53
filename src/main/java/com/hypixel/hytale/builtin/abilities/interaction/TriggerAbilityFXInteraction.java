/*
 * An instant interaction with an empty run: its codec reads only SimpleInstantInteraction's keys,
 * so an asset that uses it is decoded and run but changes nothing.
 */
package com.hypixel.hytale.builtin.abilities.interaction;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;

import javax.annotation.Nonnull;

/**
 * Registered for an ability's visual and sound effects. Its asset has no fields, so it names no
 * effect and plays nothing.
 */
public class TriggerAbilityFXInteraction extends SimpleInstantInteraction {
   @Nonnull
   public static final BuilderCodec<TriggerAbilityFXInteraction> CODEC = BuilderCodec.builder(
         TriggerAbilityFXInteraction.class, TriggerAbilityFXInteraction::new, SimpleInstantInteraction.CODEC
      )
      .documentation("Plays the ability's effects.")
      .build();

   /**
    * Left empty, so running it has no effect on the entity or on its context.
    */
   @Override
   protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
   }
}
