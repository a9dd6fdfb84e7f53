/*
 * On its first run, applies a buff effect to the caster and records an AbilityCharges entry for
 * the caster. The entry ties that buff's asset index to a trigger, a charge count, a
 * per-activation root interaction id, the cast's resolved ImpactModifiers and the held ability
 * item's id. The buff duration can be multiplied by an attribute, and the charge count can be
 * replaced by another. The entry is handed to an existing AbilityCharges component when the caster
 * has one, otherwise a new component is created around it. The same fields also drive attribute
 * collection and tooltip export.
 */
package com.hypixel.hytale.builtin.abilities.interaction;

import com.hypixel.hytale.builtin.abilities.trigger.AbilityChargeTrigger;
import com.hypixel.hytale.builtin.abilities.trigger.AbilityCharges;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.EnumCodec;
import com.hypixel.hytale.codec.validation.Validators;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.AbilityDescriptionScaling;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.OverlapBehavior;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.data.AbilityAttributeBinding;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.data.DescriptionExporter;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.data.DescriptionSink;
import com.hypixel.hytale.server.core.modules.projectile.component.ImpactModifiers;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.function.Consumer;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Fields are written only by the CODEC setters below; within this class firstRun, export and the
 * getter only read them.
 */
public class GrantAbilityChargesInteraction extends SimpleInstantInteraction implements AbilityAttributeBinding, DescriptionExporter {
   /**
    * Used only for the misconfiguration warning in firstRun.
    */
   private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
   /**
    * Effect and PerActivationInteraction carry nonNull validators. firstRun still checks both at
    * run time and logs a warning instead of failing when either is missing.
    */
   @Nonnull
   public static final BuilderCodec<GrantAbilityChargesInteraction> CODEC = BuilderCodec.builder(
         GrantAbilityChargesInteraction.class, GrantAbilityChargesInteraction::new, SimpleInstantInteraction.CODEC
      )
      .documentation(
         "Applies a buff effect to the caster and arms ability charges: while the effect is active, each firing of Trigger spends a charge and runs PerActivationInteraction on the caster with the cast's rune values in context."
      )
      .append(new KeyedCodec<>("Effect", Codec.STRING), (o, v) -> o.effectId = v, o -> o.effectId)
      .documentation("The EntityEffect applied to the caster; the charges live and die with it.")
      .addValidator(Validators.nonNull())
      .addValidator(EntityEffect.VALIDATOR_CACHE.getValidator())
      .add()
      .append(new KeyedCodec<>("Duration", Codec.FLOAT), (o, v) -> o.durationS = v, o -> o.durationS)
      .documentation("Buff duration in seconds. When absent or 0 the effect's own duration applies.")
      .add()
      .append(new KeyedCodec<>("DurationAttribute", Codec.STRING), (o, v) -> o.durationAttribute = v, o -> o.durationAttribute)
      .documentation(
         "Name of an ability attribute (e.g. Duration) that multiplies Duration, or the effect's own duration when Duration is absent, when the cast carries resolved attributes."
      )
      .add()
      .append(
         new KeyedCodec<>("TooltipParamPrefix", Codec.STRING),
         (o, v) -> o.tooltipParamPrefix = v,
         o -> o.tooltipParamPrefix
      )
      .documentation(
         "Prefix of the tooltip parameters this node exports to the rune description. The node decides which values: a damage node exports damage, an effect node exports its effect's duration, damage, interval and modifiers. With TooltipParamPrefix \"enrage\" an applied effect's duration is {enrage.duration}. Absent exports nothing."
      )
      .add()
      .append(
         new KeyedCodec<>("Trigger", new EnumCodec<>(AbilityChargeTrigger.class)),
         (o, v) -> o.trigger = v,
         o -> o.trigger
      )
      .documentation(
         "What spends a charge. OnPrimaryActivation: a weapon attack is released (a melee attack starts, a bow or crossbow shot leaves), hit or miss, the interaction runs with no target. OnHit: a weapon attack lands (melee hit, bow or crossbow arrow), the interaction runs with the victim as target entity."
      )
      .add()
      .append(new KeyedCodec<>("MaxCharges", Codec.INTEGER), (o, v) -> o.maxCharges = v, o -> o.maxCharges)
      .documentation(
         "How many activations before the buff ends. Absent or 0 means unlimited: the buff lasts its full duration."
      )
      .add()
      .append(new KeyedCodec<>("MaxChargesAttribute", Codec.STRING), (o, v) -> o.maxChargesAttribute = v, o -> o.maxChargesAttribute)
      .documentation(
         "Name of an ability attribute (e.g. Charges) that replaces MaxCharges when the cast carries resolved attributes."
      )
      .add()
      .append(
         new KeyedCodec<>("PerActivationInteraction", RootInteraction.CHILD_ASSET_CODEC),
         (o, v) -> o.interactionId = v,
         o -> o.interactionId
      )
      .documentation(
         "Root interaction run on the caster at each activation, server-simulated: a single node or several (delays, sounds, particles, LaunchAbilityProjectile, ApplyAbilityEffects). Its nodes resolve the cast's attributes, and an OnHit activation exposes the victim as target entity. Author inline ({ \"Interactions\": [...] }) or point at a Root_ asset."
      )
      .addValidatorLate(() -> RootInteraction.VALIDATOR_CACHE.getValidator().late())
      .addValidator(Validators.nonNull())
      .add()
      .build();
   @Nullable
   protected String effectId;
   /**
    * Seconds; 0 (the default when absent) or a negative value makes firstRun apply the effect
    * without an explicit duration.
    */
   protected float durationS;
   @Nullable
   protected String durationAttribute;
   @Nullable
   protected String tooltipParamPrefix;
   /**
    * OnPrimaryActivation is used when Trigger is absent.
    */
   @Nonnull
   protected AbilityChargeTrigger trigger = AbilityChargeTrigger.OnPrimaryActivation;
   /**
    * 0 when absent; it is passed unchanged into the entry unless MaxChargesAttribute replaces it.
    */
   protected int maxCharges;
   @Nullable
   protected String maxChargesAttribute;
   /**
    * Root interaction id decoded through RootInteraction.CHILD_ASSET_CODEC and stored in each
    * entry; getInteractionId exposes it.
    */
   @Nullable
   protected String interactionId;

   public GrantAbilityChargesInteraction() {
   }

   @Override
   protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
      CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
      assert commandBuffer != null;

      Ref<EntityStore> casterRef = context.getEntity();
      // An invalid caster ends the run without a warning.
      if (casterRef.isValid()) {
         EntityEffect effect = EntityEffect.getAssetMap().getAsset(this.effectId);
         if (effect != null && this.interactionId != null) {
            EffectControllerComponent effectController = commandBuffer.getComponent(casterRef, EffectControllerComponent.getComponentType());
            // Without an effect controller the run stops before any charges are recorded, so no
            // entry exists without the buff having been added.
            if (effectController == null) {
               return;
            }

            // Resolved against the caster; may be null, in which case neither attribute is
            // applied.
            ImpactModifiers castModifiers = ImpactModifiers.resolve(context, casterRef, commandBuffer);
            float resolvedDurationS = this.durationS;
            // Same rule as the effect node: only finite effects scale. Example: appliedDuration
            // gives 10s and the attribute 0.5, so the buff lasts 5s.
            if (this.durationAttribute != null && castModifiers != null && !effect.isInfinite()) {
               resolvedDurationS = effect.appliedDuration(this.durationS) * castModifiers.getAttribute(this.durationAttribute, 1.0F);
            }

            // OVERWRITE makes a recast replace the running buff's duration. Unlike the effect
            // node, no owner is passed here.
            if (resolvedDurationS > 0.0F) {
               effectController.addEffect(casterRef, effect, resolvedDurationS, OverlapBehavior.OVERWRITE, commandBuffer);
            } else {
               effectController.addEffect(casterRef, effect, commandBuffer);
            }

            ItemStack abilityStack = context.getHeldItem();
            // The item id is recorded only when the held stack's item has an ability, otherwise
            // the entry gets null.
            String sourceAbilityItemId = abilityStack != null && abilityStack.getItem().getAbility() != null ? abilityStack.getItemId() : null;
            // The entry stores the buff's asset index, which is the index of the effect just
            // added.
            int effectIndex = EntityEffect.getAssetMap().getIndex(this.effectId);
            int resolvedMaxCharges = this.maxCharges;
            // The attribute replaces rather than multiplies the count; the configured value is
            // only its fallback. Example: MaxCharges 3 with the attribute at 4.6 rounds to 5, and
            // with the attribute missing it stays 3.
            if (this.maxChargesAttribute != null && castModifiers != null) {
               resolvedMaxCharges = Math.round(castModifiers.getAttribute(this.maxChargesAttribute, resolvedMaxCharges));
            }

            // The entry keeps the modifiers resolved at this cast, not values read later.
            AbilityCharges.Entry entry = new AbilityCharges.Entry(
               effectIndex, this.trigger, resolvedMaxCharges, this.interactionId, castModifiers, sourceAbilityItemId
            );
            // A caster that already has charges gets the entry added to its component. Otherwise
            // the command buffer attaches a new component holding just this entry.
            AbilityCharges charges = commandBuffer.getComponent(casterRef, AbilityCharges.getComponentType());
            if (charges != null) {
               charges.put(entry);
            } else {
               commandBuffer.putComponent(casterRef, AbilityCharges.getComponentType(), new AbilityCharges(entry));
            }
         } else {
            // One warning covers both a missing effect asset and a missing
            // PerActivationInteraction.
            LOGGER.at(Level.WARNING)
               .log("GrantAbilityCharges misconfigured: effect '%s' not found or PerActivationInteraction missing", this.effectId);
         }
      }
   }

   /**
    * Left empty, so simulation neither applies the buff nor records charges.
    */
   @Override
   protected void simulateFirstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
   }

   @Nullable
   public String getInteractionId() {
      return this.interactionId;
   }

   /**
    * Reports the duration and charge-count attribute names that firstRun reads from
    * ImpactModifiers.
    */
   @Override
   public void collectAbilityAttributes(@Nonnull Consumer<String> out) {
      AbilityAttributeBinding.collect(out, this.durationAttribute);
      AbilityAttributeBinding.collect(out, this.maxChargesAttribute);
   }

   /**
    * Exports nothing without a prefix. The charge count is exported only when MaxCharges is
    * positive, with Replace scaling to match how firstRun swaps it for the attribute. Effect
    * values get no damage attribute, since this node scales no damage.
    */
   @Override
   public void export(@Nonnull DescriptionSink sink) {
      if (this.tooltipParamPrefix != null) {
         DescriptionSink out = sink.prefixed(this.tooltipParamPrefix);
         if (this.maxCharges > 0) {
            out.value("charges", this.maxCharges, this.maxChargesAttribute, AbilityDescriptionScaling.Replace);
         }

         EntityEffect effect = this.effectId != null ? EntityEffect.getAssetMap().getAsset(this.effectId) : null;
         if (effect != null) {
            effect.exportValues(out, effect.appliedDuration(this.durationS), this.durationAttribute, null);
         }
      }
   }
}
