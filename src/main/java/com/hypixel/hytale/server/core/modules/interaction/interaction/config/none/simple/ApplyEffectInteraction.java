/*
 * A chain step that looks up an EntityEffect by id and adds it to an entity's
 * EffectControllerComponent through the command buffer, with the runner as the effect's source. It
 * never fails the chain: if anything it needs is missing it applies nothing, and
 * SimpleInstantInteraction still finishes the step. TooltipKey is only stored and read back
 * through its getter.
 */
package com.hypixel.hytale.server.core.modules.interaction.interaction.config.none.simple;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.validation.Validators;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Applies an entity effect to the targeted entity, or to the entity running the chain when nothing
 * is targeted.
 */
public class ApplyEffectInteraction extends SimpleInstantInteraction {
   /**
    * EffectId must be present, and a late validator checks it against the loaded EntityEffect
    * assets.
    */
   public static final BuilderCodec<ApplyEffectInteraction> CODEC = BuilderCodec.builder(
         ApplyEffectInteraction.class, ApplyEffectInteraction::new, SimpleInstantInteraction.CODEC
      )
      .append(new KeyedCodec<>("EffectId", Codec.STRING), (interaction, id) -> interaction.effectId = id, interaction -> interaction.effectId)
      .addValidator(Validators.nonNull())
      .addValidatorLate(() -> EntityEffect.VALIDATOR_CACHE.getValidator().late())
      .add()
      .append(new KeyedCodec<>("Duration", Codec.FLOAT), (interaction, d) -> interaction.duration = d, interaction -> interaction.duration)
      .documentation("Seconds the effect lasts; 0 or absent uses the effect's own duration.")
      .add()
      .append(new KeyedCodec<>("TooltipKey", Codec.STRING), (interaction, key) -> interaction.tooltipKey = key, interaction -> interaction.tooltipKey)
      .documentation("Translation key of the line the item's effects tooltip shows for this effect. Absent shows none.")
      .add()
      .build();
   protected String effectId;
   /**
    * Stays 0 when the asset has no Duration key, which means the effect's own duration is used.
    */
   protected float duration;
   @Nullable
   protected String tooltipKey;

   @Nullable
   public String getEffectId() {
      return this.effectId;
   }

   public float getDuration() {
      return this.duration;
   }

   @Nullable
   public String getTooltipKey() {
      return this.tooltipKey;
   }

   @Override
   protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
      CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
      // The target is preferred. With no target the effect lands on the runner, so a self-buff
      // needs no targeting step.
      Ref<EntityStore> target = context.getTargetEntity() != null ? context.getTargetEntity() : context.getEntity();
      // A null id gives no effect, and the step then applies nothing.
      EntityEffect effect = this.effectId != null ? EntityEffect.getAssetMap().getAsset(this.effectId) : null;
      // All four checks must pass or nothing is applied. isValid rules out a reference to an
      // entity that no longer exists.
      if (commandBuffer != null && target != null && target.isValid() && effect != null) {
         EffectControllerComponent effects = commandBuffer.getComponent(target, EffectControllerComponent.getComponentType());
         // An entity without an effect controller cannot hold effects and is skipped.
         if (effects != null) {
            // Any positive Duration is used as given: 3 gives three seconds, while 0 or a negative
            // value falls back to the effect's own duration.
            float seconds = this.duration > 0.0F ? this.duration : effect.getDuration();
            // The effect's own overlap behaviour decides what happens when the target already has
            // it. The source is always the runner, even when the runner is its own target.
            effects.addEffect(target, effect, seconds, effect.getOverlapBehavior(), commandBuffer, context.getEntity());
         }
      }
   }
}
