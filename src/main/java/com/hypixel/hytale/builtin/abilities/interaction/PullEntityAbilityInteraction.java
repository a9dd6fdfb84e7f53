/*
 * Applies a pull to the entity an interaction hits. On the first run it picks the caster, which is
 * the owning entity when that is valid and the interacting entity otherwise. It then rejects
 * self-hits, guarding victims and oversize victims, optionally applies an entity effect, and
 * finally attaches a PulledByAbility component that carries the reel settings. No movement is
 * computed in this class; firstRun only records the caster, reel time, arc, stop range and delay
 * on the victim. The guard test compares the caster's bearing with the victim's yaw and the
 * victim's angled wielding window.
 */
package com.hypixel.hytale.builtin.abilities.interaction;

import com.hypixel.hytale.builtin.abilities.trigger.PulledByAbility;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.shape.Box;
import com.hypixel.hytale.math.util.MathUtil;
import com.hypixel.hytale.math.util.TrigMathUtil;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.OverlapBehavior;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.damage.DamageDataComponent;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.modules.entity.component.BoundingBox;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.client.WieldingInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.data.AbilityAttributeBinding;
import com.hypixel.hytale.server.core.modules.projectile.component.ImpactModifiers;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Reels the hit victim toward the caster by attaching a {@link PulledByAbility}
 * component, optionally applying an effect first. A victim guarding toward the
 * caster, or one wider than {@link #maxTargetWidth}, resists the whole pull.
 */
public class PullEntityAbilityInteraction extends SimpleInstantInteraction implements AbilityAttributeBinding {
    /**
     * Decodes the configuration keys into the fields below. Effect is checked late against the
     * EntityEffect assets, but the numeric keys carry no validators, so any value, including zero
     * or a negative number, is passed on as written.
     */
    @Nonnull
    public static final BuilderCodec<PullEntityAbilityInteraction> CODEC = BuilderCodec.builder(
            PullEntityAbilityInteraction.class, PullEntityAbilityInteraction::new, SimpleInstantInteraction.CODEC
        )
        .documentation(
            "Reels the hit entity toward the caster (inverted knockback): an optional hooked delay, then a drag lasting a fixed time from any range, stopping at reach. A victim guarding toward the caster resists the whole pull."
        )
        .append(
            new KeyedCodec<>("Delay", Codec.FLOAT),
            (o, v) -> o.delayS = v,
            o -> o.delayS
        )
        .documentation("Seconds the victim stays hooked before the reel rips.")
        .add()
        .append(
            new KeyedCodec<>("ReelTime", Codec.FLOAT),
            (o, v) -> o.reelTimeS = v,
            o -> o.reelTimeS
        )
        .documentation(
            "Seconds the drag takes, from any range: the required speed is recomputed every tick from the remaining distance and time, so far victims arrive as fast as near ones and knockback-resistant ones arrive on the same schedule."
        )
        .add()
        .append(
            new KeyedCodec<>("Arc", Codec.FLOAT),
            (o, v) -> o.arc = v,
            o -> o.arc
        )
        .documentation(
            "Upward bow of the drag path, in blocks: the aim point starts this far above the caster's feet and eases down to the feet on approach, lifting victims over block lips instead of grinding them against faces."
        )
        .add()
        .append(
            new KeyedCodec<>("StopRange", Codec.FLOAT),
            (o, v) -> o.stopRange = v,
            o -> o.stopRange
        )
        .documentation(
            "Distance from the caster at which the reel lets go, measured to the victim's bounding-box edge, so big entities stop at the same reach as small ones."
        )
        .add()
        .append(
            new KeyedCodec<>("MaxTargetWidth", Codec.FLOAT),
            (o, v) -> o.maxTargetWidth = v,
            o -> o.maxTargetWidth
        )
        .documentation(
            "Widest victim the pull can drag, in blocks of bounding-box width or depth: heavier-than-the-chain entities (bosses) resist entirely. 0 or absent means no limit."
        )
        .add()
        .append(
            new KeyedCodec<>("Effect", Codec.STRING),
            (o, v) -> o.effectId = v,
            o -> o.effectId
        )
        .documentation(
            "Optional EntityEffect applied to the victim when the pull takes hold (e.g. a hooked root). Guard, size, and every other gate skip it together with the drag."
        )
        .addValidatorLate(() -> EntityEffect.VALIDATOR_CACHE.getValidator().late())
        .add()
        .append(
            new KeyedCodec<>("EffectDuration", Codec.FLOAT),
            (o, v) -> o.effectDurationS = v,
            o -> o.effectDurationS
        )
        .documentation(
            "Duration of the applied Effect in seconds. When absent or 0 the effect's own duration applies."
        )
        .add()
        .append(
            new KeyedCodec<>("EffectDurationAttribute", Codec.STRING),
            (o, v) -> o.effectDurationAttribute = v,
            o -> o.effectDurationAttribute
        )
        .documentation(
            "Name of an ability attribute (e.g. Duration) that multiplies EffectDuration, or the effect's own duration when EffectDuration is absent, when the cast carries resolved attributes, so duration runes extend the hooked state."
        )
        .add()
        .build();
    /**
     * Hook delay in seconds. It defaults to 0 and is passed as the last PulledByAbility argument.
     */
    protected float delayS;
    /**
     * Defaults used when the keys are absent: a 0.4 second reel, a 1.5 block arc and a 1.5 block
     * stop range.
     */
    protected float reelTimeS = 0.4F;
    protected float arc = 1.5F;
    protected float stopRange = 1.5F;
    /**
     * The default of 0 disables the size gate in firstRun. Any positive value rejects victims
     * whose bounding box is wider or deeper than that value.
     */
    protected float maxTargetWidth;
    @Nullable
    protected String effectId;
    /**
     * A value of 0 means no explicit duration. Unless the attribute path produces a positive
     * value, the effect is added through the overload that takes no time, so it keeps its own
     * duration.
     */
    protected float effectDurationS;
    @Nullable
    protected String effectDurationAttribute;

    @Override
    protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();

        assert commandBuffer != null;

        Ref<EntityStore> targetRef = context.getTargetEntity();
        if (targetRef != null && targetRef.isValid()) {
            Ref<EntityStore> owningEntity = context.getOwningEntity();
            // The owning entity takes precedence as the caster, so the pull targets the owner when
            // one is valid. The interacting entity is the fallback when there is no valid owner.
            Ref<EntityStore> casterRef = owningEntity != null && owningEntity.isValid() ? owningEntity : context.getEntity();
            // An invalid caster, or a hit on the caster itself, ends the interaction with no
            // effect and no pull.
            if (casterRef.isValid() && !casterRef.equals(targetRef)) {
                // A guard held toward the caster resists the whole pull.
                if (isGuardingAgainst(targetRef, casterRef, commandBuffer)) {
                    // The guard is checked before the size gate and the effect, so a guarding
                    // victim also receives no effect.
                    return;
                } else {
                    // Size gate: victims wider than maxTargetWidth resist the pull entirely.
                    if (this.maxTargetWidth > 0.0F) {
                        // A victim without a BoundingBox component skips the size gate and is
                        // pulled.
                        BoundingBox boundingBoxComponent = commandBuffer.getComponent(targetRef, BoundingBox.getComponentType());
                        if (boundingBoxComponent != null) {
                            Box boundingBox = boundingBoxComponent.getBoundingBox();
                            // Example: with MaxTargetWidth 2, a box 2.5 wide and 1 deep gives a
                            // max of 2.5, which exceeds 2, so the pull is refused. A box exactly 2
                            // wide passes because the test is strict.
                            if (Math.max(boundingBox.width(), boundingBox.depth()) > this.maxTargetWidth) {
                                return;
                            }
                        }
                    }

                    if (this.effectId != null) {
                        // An unknown effect id, or a victim without an EffectControllerComponent,
                        // skips only the effect; the pull below is still attached.
                        EntityEffect effect = EntityEffect.getAssetMap().getAsset(this.effectId);
                        EffectControllerComponent effectController = commandBuffer.getComponent(targetRef, EffectControllerComponent.getComponentType());
                        if (effect != null && effectController != null) {
                            float resolvedDuration = this.effectDurationS;
                            // The attribute scaling runs only when an attribute is named and the
                            // effect is not infinite. An infinite effect keeps the plain
                            // EffectDuration.
                            if (this.effectDurationAttribute != null && !effect.isInfinite()) {
                                // Modifiers are resolved against context.getEntity() rather than
                                // the owner-preferring casterRef chosen above. A null result
                                // leaves the plain EffectDuration in place.
                                ImpactModifiers impactModifiers = ImpactModifiers.resolve(context, context.getEntity(), commandBuffer);
                                if (impactModifiers != null) {
                                    // The base is appliedDuration(effectDurationS), multiplied by
                                    // the named attribute with 1 as the fallback. Example: if
                                    // appliedDuration gives 2 and the attribute is 1.5, the
                                    // resolved duration is 3 seconds.
                                    resolvedDuration = effect.appliedDuration(this.effectDurationS)
                                        * impactModifiers.getAttribute(this.effectDurationAttribute, 1.0F);
                                }
                            }

                            // Only a positive duration uses the timed overload, with OVERWRITE
                            // overlap behavior. Zero or negative results use the overload without
                            // a duration.
                            if (resolvedDuration > 0.0F) {
                                effectController.addEffect(targetRef, effect, resolvedDuration, OverlapBehavior.OVERWRITE, commandBuffer, casterRef);
                            } else {
                                effectController.addEffect(targetRef, effect, commandBuffer, casterRef);
                            }
                        }
                    }

                    // Attached only after every gate has passed. The constructor arguments are, in
                    // order: caster, reel time, arc, stop range and delay.
                    commandBuffer.putComponent(
                        targetRef,
                        PulledByAbility.getComponentType(),
                        new PulledByAbility(casterRef, this.reelTimeS, this.arc, this.stopRange, this.delayS)
                    );
                }
            }
        }
    }

    /**
     * Decides whether the victim's current wielding covers the caster. No wielding means not
     * guarding. Wielding without an angle limit guards from every side. Otherwise the caster's
     * bearing must fall inside the wielding's angular window.
     */
    private static boolean isGuardingAgainst(
        @Nonnull Ref<EntityStore> targetRef,
        @Nonnull Ref<EntityStore> casterRef,
        @Nonnull CommandBuffer<EntityStore> commandBuffer
    ) {
        DamageDataComponent damageDataComponent = commandBuffer.getComponent(targetRef, DamageDataComponent.getComponentType());
        WieldingInteraction wielding = damageDataComponent != null ? damageDataComponent.getCurrentWielding() : null;
        if (wielding == null) {
            return false;
        } else {
            WieldingInteraction.AngledWielding angledWielding = wielding.getAngledWielding();
            if (angledWielding == null) {
                return true;
            } else {
                TransformComponent targetTransform = commandBuffer.getComponent(targetRef, TransformComponent.getComponentType());
                TransformComponent casterTransform = commandBuffer.getComponent(casterRef, TransformComponent.getComponentType());
                if (targetTransform != null && casterTransform != null) {
                    Vector3d targetPos = targetTransform.getPosition();
                    Vector3d casterPos = casterTransform.getPosition();
                    // Bearing from the victim to the caster in the horizontal plane, computed as
                    // atan2(dx, dz), so height differences are ignored.
                    float angleBetween = TrigMathUtil.atan2(casterPos.x() - targetPos.x(), casterPos.z() - targetPos.z());
                    // Adding pi and subtracting the victim's yaw expresses the bearing relative to
                    // the victim's facing; wrapAngle then normalizes the result.
                    angleBetween = MathUtil.wrapAngle(angleBetween + (float) Math.PI - targetTransform.getRotation().yaw());
                    // The victim counts as guarding when the compared difference from the
                    // wielding's angle is strictly smaller than getAngleDistanceRad(), so a
                    // bearing exactly at that distance does not count.
                    return Math.abs(MathUtil.compareAngle(angleBetween, angledWielding.getAngleRad())) < angledWielding.getAngleDistanceRad();
                } else {
                    // Without both transforms the direction cannot be checked, so the victim is
                    // treated as guarding and the pull is refused.
                    return true;
                }
            }
        }
    }

    /**
     * Does nothing, so the effect and the pull are applied only by firstRun.
     */
    @Override
    protected void simulateFirstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
    }

    /**
     * Reports effectDurationAttribute, the only cast attribute this interaction reads.
     */
    @Override
    public void collectAbilityAttributes(@Nonnull Consumer<String> out) {
        AbilityAttributeBinding.collect(out, this.effectDurationAttribute);
    }
}
