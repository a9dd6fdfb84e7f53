/*
 * Applies configured entity effects to an interaction's target entity, one stack per run. firstRun
 * checks that the target is valid and carries an effect controller. It then picks the entity the
 * effects are credited to and resolves ImpactModifiers from the context. applyStack chooses one
 * entry of effectIds and scales its duration and damage by named attributes. When RuneEffects is
 * set, applyRuneEffects also adds the modifiers' on-hit effects. The same fields feed attribute
 * collection and tooltip export, and tooltip export reads only the first effect id.
 */
package com.hypixel.hytale.builtin.abilities.interaction;

import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.OverlapBehavior;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.effect.ActiveEntityEffect;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.data.AbilityAttributeBinding;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.data.DescriptionExporter;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.data.DescriptionSink;
import com.hypixel.hytale.server.core.modules.projectile.component.ImpactModifiers;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Fields are written only by the CODEC setters below; within this class the run and export methods
 * only read them.
 */
public class ApplyAbilityEffectsInteraction extends SimpleInstantInteraction implements AbilityAttributeBinding, DescriptionExporter {
   /**
    * No key here carries a nonNull validator, so an absent AbilityEffects leaves effectIds null; a
    * run then adds no stack and can apply only rune effects.
    */
   @Nonnull
   public static final BuilderCodec<ApplyAbilityEffectsInteraction> CODEC = BuilderCodec.builder(
         ApplyAbilityEffectsInteraction.class, ApplyAbilityEffectsInteraction::new, SimpleInstantInteraction.CODEC
      )
      .documentation(
         "Applies the ability's own effects to the target entity: one of Effects per application (the first the target does not carry, else the one closest to expiring, so several entries act as stacks). Rune on-hit effects apply automatically with the ability's damage; set RuneEffects only on a hit that deals no damage."
      )
      .append(new KeyedCodec<>("AbilityEffects", Codec.STRING_ARRAY), (o, v) -> o.effectIds = v, o -> o.effectIds)
      .documentation(
         "Optional EntityEffect ids, one per stack. Each entry is an independent stack with its own duration; author as many entries as the debuff has stacks."
      )
      .addValidatorLate(() -> EntityEffect.VALIDATOR_CACHE.getArrayValidator().late())
      .add()
      .append(new KeyedCodec<>("Duration", Codec.FLOAT), (o, v) -> o.durationS = v, o -> o.durationS)
      .documentation(
         "Duration in seconds of the applied stack. When absent or 0 the effect's own duration applies. Rune effects always use their own duration."
      )
      .add()
      .append(new KeyedCodec<>("DurationAttribute", Codec.STRING), (o, v) -> o.durationAttribute = v, o -> o.durationAttribute)
      .documentation(
         "Name of an ability attribute (e.g. Duration) that multiplies Duration, or the effect's own duration when Duration is absent, when the ability's resolved attributes are in context."
      )
      .add()
      .append(new KeyedCodec<>("DamageAttribute", Codec.STRING), (o, v) -> o.damageAttribute = v, o -> o.damageAttribute)
      .documentation(
         "Name of an ability attribute (e.g. Damage) that multiplies the applied stack's damage over time (base 1) when the ability's resolved attributes are in context. Lets a damage support rune strengthen a debuff the ability applies."
      )
      .add()
      .append(
         new KeyedCodec<>("TooltipParamPrefix", Codec.STRING),
         (o, v) -> o.tooltipParamPrefix = v,
         o -> o.tooltipParamPrefix
      )
      .documentation(
         "The exported values are read from the first entry of Effects, so stacks are expected to share their duration, damage and interval. Prefix of the tooltip parameters this node exports to the rune description. The node decides which values: a damage node exports damage, an effect node exports its effect's duration, damage, interval and modifiers. With TooltipParamPrefix \"enrage\" an applied effect's duration is {enrage.duration}. Absent exports nothing."
      )
      .add()
      .append(new KeyedCodec<>("RuneEffects", Codec.BOOLEAN), (o, v) -> o.runeEffects = v, o -> o.runeEffects)
      .documentation(
         "Also apply the on-hit effects support runes injected into the ability. Only for a hit that deals no damage: damaging hits apply them automatically, and setting this there applies them twice."
      )
      .add()
      .build();
   @Nullable
   protected String[] effectIds;
   /**
    * Seconds; 0 (the default when absent) or a negative value makes applyStack use the effect's
    * own duration unless DurationAttribute rescales it.
    */
   protected float durationS;
   @Nullable
   protected String durationAttribute;
   @Nullable
   protected String damageAttribute;
   @Nullable
   protected String tooltipParamPrefix;
   /**
    * False when absent, so by default a run applies only the chosen stack.
    */
   protected boolean runeEffects;

   public ApplyAbilityEffectsInteraction() {
   }

   @Override
   protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
      CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
      // firstRun needs a command buffer to read components and add effects; the assert only
      // documents that.
      assert commandBuffer != null;

      Ref<EntityStore> targetRef = context.getTargetEntity();
      // A missing or invalid target makes the run a no-op.
      if (targetRef != null && targetRef.isValid()) {
         EffectControllerComponent targetEffects = commandBuffer.getComponent(targetRef, EffectControllerComponent.getComponentType());
         // A target without an effect controller cannot hold effects, so nothing is applied.
         if (targetEffects == null) {
            return;
         }

         Ref<EntityStore> owningEntity = context.getOwningEntity();
         // Effects are credited to the owning entity while it is still valid, otherwise to the
         // entity running the interaction.
         Ref<EntityStore> owner = owningEntity != null && owningEntity.isValid() ? owningEntity : context.getEntity();
         // Modifiers are resolved against the acting entity, not the owner, and may be null; both
         // helpers accept null and fall back to neutral values.
         ImpactModifiers impactModifiers = ImpactModifiers.resolve(context, context.getEntity(), commandBuffer);
         applyStack(targetRef, targetEffects, owner, impactModifiers, commandBuffer);
         // The ability's own stack is applied before any rune effects.
         if (this.runeEffects) {
            applyRuneEffects(targetRef, targetEffects, owner, impactModifiers, commandBuffer);
         }
      }
   }

   private void applyStack(
      @Nonnull Ref<EntityStore> targetRef,
      @Nonnull EffectControllerComponent targetEffects,
      @Nonnull Ref<EntityStore> owner,
      @Nullable ImpactModifiers impactModifiers,
      @Nonnull CommandBuffer<EntityStore> commandBuffer
   ) {
      // A null or empty effect list adds nothing.
      if (this.effectIds != null && this.effectIds.length != 0) {
         IndexedLookupTableAssetMap<String, EntityEffect> assetMap = EntityEffect.getAssetMap();
         // -1 marks "nothing chosen yet", and Float.MAX_VALUE lets the first active entry always
         // win the first comparison.
         int chosenIndex = -1;
         float oldestRemaining = Float.MAX_VALUE;

         // First stack the target lacks, otherwise the one closest to expiring.
         for (String effectId : this.effectIds) {
            int effectIndex = assetMap.getIndex(effectId);
            ActiveEntityEffect active = targetEffects.getActiveEffects().get(effectIndex);
            // Example: with entries A, B, C where the target has A but not B, B is chosen and the
            // loop stops before C is looked at.
            if (active == null) {
               chosenIndex = effectIndex;
               break;
            }

            // Example: with A, B, C all active at 3s, 1s and 5s remaining, B is chosen; the strict
            // comparison keeps the earlier entry on a tie.
            if (active.getRemainingDuration() < oldestRemaining) {
               oldestRemaining = active.getRemainingDuration();
               chosenIndex = effectIndex;
            }
         }

         // The index stays negative when every entry is active with a remaining duration not below
         // Float.MAX_VALUE, or when the chosen index itself is negative.
         if (chosenIndex < 0) {
            return;
         }

         EntityEffect effect = assetMap.getAsset(chosenIndex);
         if (effect == null) {
            return;
         }

         float resolvedDurationS = this.durationS;
         // The attribute scales only finite effects and only when modifiers exist. The base comes
         // from effect.appliedDuration(durationS), and a missing attribute counts as 1. Example: a
         // base of 4s and an attribute of 1.5 give 6s.
         if (this.durationAttribute != null && impactModifiers != null && !effect.isInfinite()) {
            resolvedDurationS = effect.appliedDuration(this.durationS) * impactModifiers.getAttribute(this.durationAttribute, 1.0F);
         }

         // A positive duration is forced with OVERWRITE, so the chosen stack (often the one
         // closest to expiring) is replaced with a fresh duration. Otherwise the shorter overload
         // is used without an explicit duration.
         if (resolvedDurationS > 0.0F) {
            targetEffects.addEffect(targetRef, effect, resolvedDurationS, OverlapBehavior.OVERWRITE, commandBuffer, owner);
         } else {
            targetEffects.addEffect(targetRef, effect, commandBuffer, owner);
         }

         // The stack is looked up again after being added. Without modifiers the multiplier is set
         // to 1, which resets any earlier multiplier on that stack.
         if (this.damageAttribute != null) {
            ActiveEntityEffect active = targetEffects.getActiveEffects().get(chosenIndex);
            if (active != null) {
               active.setDamageMultiplier(impactModifiers != null ? impactModifiers.getAttribute(this.damageAttribute, 1.0F) : 1.0F);
            }
         }
      }
   }

   /**
    * Static because it uses no node fields. Each on-hit effect id from the modifiers is added with
    * the effect's own duration and no damage or duration scaling.
    */
   private static void applyRuneEffects(
      @Nonnull Ref<EntityStore> targetRef,
      @Nonnull EffectControllerComponent targetEffects,
      @Nonnull Ref<EntityStore> owner,
      @Nullable ImpactModifiers impactModifiers,
      @Nonnull CommandBuffer<EntityStore> commandBuffer
   ) {
      String[] runeEffectIds = impactModifiers != null ? impactModifiers.getOnHitEffectIds() : null;
      if (runeEffectIds != null) {
         for (String effectId : runeEffectIds) {
            // Ids with no matching asset are skipped.
            EntityEffect effect = EntityEffect.getAssetMap().getAsset(effectId);
            if (effect != null) {
               targetEffects.addEffect(targetRef, effect, commandBuffer, owner);
            }
         }
      }
   }

   /**
    * Left empty, so simulation applies no effects.
    */
   @Override
   protected void simulateFirstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
   }

   /**
    * Reports the duration and damage attribute names that firstRun reads from ImpactModifiers.
    */
   @Override
   public void collectAbilityAttributes(@Nonnull Consumer<String> out) {
      AbilityAttributeBinding.collect(out, this.durationAttribute);
      AbilityAttributeBinding.collect(out, this.damageAttribute);
   }

   /**
    * Exports only when a prefix is set and there is at least one effect id. Values come from the
    * first entry, with the base duration from appliedDuration(durationS) and both attribute names
    * passed along for scaling.
    */
   @Override
   public void export(@Nonnull DescriptionSink sink) {
      if (this.tooltipParamPrefix != null && this.effectIds != null && this.effectIds.length != 0) {
         EntityEffect effect = EntityEffect.getAssetMap().getAsset(this.effectIds[0]);
         if (effect != null) {
            effect.exportValues(
               sink.prefixed(this.tooltipParamPrefix),
               effect.appliedDuration(this.durationS),
               this.durationAttribute,
               this.damageAttribute
            );
         }
      }
   }
}
