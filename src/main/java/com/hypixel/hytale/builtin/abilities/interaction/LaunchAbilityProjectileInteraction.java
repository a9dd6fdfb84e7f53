/*
 * An instant interaction whose single run turns the cast's resolved impact modifiers into launch
 * data through its AbilityProjectileConfig and hands that data to AbilityProjectileLauncher. The
 * config's keys are appended to this codec, so an asset sets the projectile up directly on the
 * interaction. The same config also reports which ability attributes it reads.
 */
package com.hypixel.hytale.builtin.abilities.interaction;

import com.hypixel.hytale.builtin.abilities.trigger.AbilityProjectileConfig;
import com.hypixel.hytale.builtin.abilities.trigger.AbilityProjectileLaunchData;
import com.hypixel.hytale.builtin.abilities.trigger.AbilityProjectileLauncher;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.data.AbilityAttributeBinding;
import com.hypixel.hytale.server.core.modules.projectile.component.ImpactModifiers;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 * Launches the configured ability projectile from the caster's eye along its look, carrying the
 * cast's resolved modifiers.
 */
public class LaunchAbilityProjectileInteraction extends SimpleInstantInteraction implements AbilityAttributeBinding {
   @Nonnull
   public static final BuilderCodec<LaunchAbilityProjectileInteraction> CODEC;

   static {
      BuilderCodec.Builder<LaunchAbilityProjectileInteraction> builder = BuilderCodec.builder(
            LaunchAbilityProjectileInteraction.class, LaunchAbilityProjectileInteraction::new, SimpleInstantInteraction.CODEC
         )
         .documentation("Launches an ability projectile from the caster's eye along its look, carrying the cast's rune values.");
      // Adds the config's own keys to this codec; the getter points at the instance's config, so
      // decoding fills that object in place.
      AbilityProjectileConfig.appendCodec(builder, o -> o.config);
      CODEC = builder.build();
   }

   /**
    * Final and created with the instance, so the codec always has an object to fill.
    */
   @Nonnull
   protected final AbilityProjectileConfig config = new AbilityProjectileConfig();

   @Override
   protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
      CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
      Ref<EntityStore> casterRef = context.getEntity();
      // With no command buffer or no live caster there is nothing to launch from, so the run ends
      // quietly.
      if (commandBuffer == null || casterRef == null || !casterRef.isValid()) {
         return;
      }

      // The modifiers are resolved from the context for this caster first; the config then builds
      // the launch, and a null result means nothing is launched.
      AbilityProjectileLaunchData launch = this.config.resolve(ImpactModifiers.resolve(context, casterRef, commandBuffer));
      if (launch != null) {
         AbilityProjectileLauncher.launch(casterRef, commandBuffer, launch);
      }
   }

   @Nonnull
   public AbilityProjectileConfig getConfig() {
      return this.config;
   }

   @Override
   public void collectAbilityAttributes(@Nonnull Consumer<String> out) {
      // Passes the consumer straight to the config, which reports its attributes to it.
      this.config.collectAbilityAttributes(out);
   }
}
