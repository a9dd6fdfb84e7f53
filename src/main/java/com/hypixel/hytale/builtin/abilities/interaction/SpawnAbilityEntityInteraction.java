/*
 * Spawns an ability entity for a cast. firstRun checks that the model asset exists and that at
 * least one repeat is configured, then flattens the repeat configs into parallel chain-id and
 * interval arrays. It derives lifetime and scale from the cast's resolved attributes and hands
 * everything to AbilityEntitySpawner.spawn, together with a copy of those attributes, the on-hit
 * effect ids and the elemental cause. Range and spawn mode are forwarded unchanged.
 * getRepeatChainRootIds exposes the configured chains, and collectAbilityAttributes names the two
 * attributes firstRun reads.
 */
package com.hypixel.hytale.builtin.abilities.interaction;

import com.hypixel.hytale.builtin.abilities.entity.AbilityEntitySpawner;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.EnumCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.codec.validation.Validators;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.asset.type.model.config.ModelAsset;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.data.AbilityAttributeBinding;
import com.hypixel.hytale.server.core.modules.projectile.component.ImpactModifiers;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashMap;
import java.util.function.Consumer;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Spawns a stationary ability entity (e.g. a tornado) at the point the caster
 * aims at. It lives for {@link #lifetimeS} seconds and re-runs each of its
 * {@link RepeatConfig repeating chains} at its own interval.
 */
public class SpawnAbilityEntityInteraction extends SimpleInstantInteraction implements AbilityAttributeBinding {
    /**
     * Used only for the warning about an unresolved model.
     */
    @Nonnull
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    /**
     * Model is required and must name an existing model asset, and Repeats must be present and
     * non-empty. Lifetime, Range and the attribute names have no validators.
     */
    @Nonnull
    public static final BuilderCodec<SpawnAbilityEntityInteraction> CODEC = BuilderCodec.builder(
            SpawnAbilityEntityInteraction.class, SpawnAbilityEntityInteraction::new, SimpleInstantInteraction.CODEC
        )
        .documentation(
            "Spawns a stationary ability entity (e.g. a tornado) at the point the caster aims at. It lives for Lifetime seconds and re-runs each of its Repeats chains at its own interval. Damage against it is ignored."
        )
        .append(
            new KeyedCodec<>("Model", Codec.STRING),
            (o, v) -> o.modelId = v,
            o -> o.modelId
        )
        .documentation("The model asset for the entity. Its HitBox is what other abilities can target.")
        .addValidator(ModelAsset.VALIDATOR_CACHE.getValidator())
        .addValidator(Validators.nonNull())
        .add()
        .append(
            new KeyedCodec<>("Repeats", new ArrayCodec<>(SpawnAbilityEntityInteraction.RepeatConfig.CODEC, SpawnAbilityEntityInteraction.RepeatConfig[]::new)),
            (o, v) -> o.repeats = v,
            o -> o.repeats
        )
        .documentation(
            "The repeating chains of the entity. Each entry runs its chain at its own interval, so a fast pull and a slow damage tick can coexist."
        )
        .addValidator(Validators.nonNull())
        .addValidator(Validators.nonEmptyArray())
        .add()
        .append(
            new KeyedCodec<>("Lifetime", Codec.FLOAT),
            (o, v) -> o.lifetimeS = v,
            o -> o.lifetimeS
        )
        .documentation("How many seconds the entity lives.")
        .add()
        .append(
            new KeyedCodec<>("LifetimeAttribute", Codec.STRING),
            (o, v) -> o.lifetimeAttribute = v,
            o -> o.lifetimeAttribute
        )
        .documentation(
            "Name of an ability attribute (e.g. Duration) that multiplies Lifetime when the cast carries resolved attributes."
        )
        .add()
        .append(
            new KeyedCodec<>("ScaleAttribute", Codec.STRING),
            (o, v) -> o.scaleAttribute = v,
            o -> o.scaleAttribute
        )
        .documentation(
            "Name of an ability attribute (e.g. AoeScale) that uniformly scales the entity's model and hitbox when the cast carries resolved attributes. Leave absent to keep the authored size."
        )
        .add()
        .append(
            new KeyedCodec<>("Range", Codec.DOUBLE),
            (o, v) -> o.range = v,
            o -> o.range
        )
        .documentation(
            "How far away the caster can place the entity when using the AtLookTarget SpawnMode. Aiming at nothing places it at this range on the aim line."
        )
        .add()
        .append(
            new KeyedCodec<>("SpawnMode", new EnumCodec<>(SpawnAbilityEntityInteraction.SpawnMode.class)),
            (o, v) -> o.spawnMode = v,
            o -> o.spawnMode
        )
        .documentation("Where the entity should spawn. AtLookTarget: along the caster's line of sight at a distance affected by the Range parameter. AtCaster: at the caster's position.")
        .add()
        .build();
    /**
     * Model asset id, looked up again in firstRun on each cast.
     */
    @Nullable
    protected String modelId;
    /**
     * The codec requires a non-empty array here, yet firstRun still re-checks for null or empty
     * before using it.
     */
    @Nullable
    protected RepeatConfig[] repeats;
    /**
     * Base lifetime in seconds, 5 by default, before any LifetimeAttribute multiplier is applied.
     */
    protected float lifetimeS = 5.0F;
    @Nullable
    protected String lifetimeAttribute;
    @Nullable
    protected String scaleAttribute;
    /**
     * Forwarded to the spawner unchanged; 20 by default.
     */
    protected double range = 20.0;
    /**
     * Used when SpawnMode is absent from the configuration.
     */
    protected SpawnAbilityEntityInteraction.SpawnMode spawnMode = SpawnAbilityEntityInteraction.SpawnMode.AtLookTarget;

    @Override
    protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();

        assert commandBuffer != null;

        // The interacting entity is the caster here, with no owner lookup. An invalid caster
        // spawns nothing.
        Ref<EntityStore> casterRef = context.getEntity();
        if (casterRef.isValid()) {
            ModelAsset modelAsset = ModelAsset.getAssetMap().getAsset(this.modelId);
            // A model id that resolves to no asset only logs a warning, and nothing is spawned.
            if (modelAsset == null) {
                LOGGER.at(Level.WARNING).log("SpawnAbilityEntity misconfigured: model '%s' not found", this.modelId);
            } else if (this.repeats != null && this.repeats.length != 0) {
                // Parallel arrays: index i in both refers to the same RepeatConfig, which is how
                // each chain stays paired with its interval.
                String[] repeatRootIds = new String[this.repeats.length];
                float[] repeatIntervals = new float[this.repeats.length];

                for (int i = 0; i < this.repeats.length; i++) {
                    repeatRootIds[i] = this.repeats[i].chainRootId;
                    repeatIntervals[i] = this.repeats[i].intervalS;
                }

                // Resolved against the caster. When this is null, lifetime and scale keep their
                // defaults and the copied attributes, effect ids and cause all stay null.
                ImpactModifiers impactModifiers = ImpactModifiers.resolve(context, casterRef, commandBuffer);
                float resolvedLifetime = this.lifetimeS;
                if (this.lifetimeAttribute != null && impactModifiers != null) {
                    // Lifetime is multiplied. Example: Lifetime 5 with the attribute at 1.4 gives
                    // 7 seconds; a missing attribute falls back to 1 and leaves 5.
                    resolvedLifetime = this.lifetimeS * impactModifiers.getAttribute(this.lifetimeAttribute, 1.0F);
                }

                float resolvedScale = 1.0F;
                if (this.scaleAttribute != null && impactModifiers != null) {
                    // Scale is the attribute value itself rather than a multiplier on an authored
                    // value, starting from 1. Example: an attribute of 1.5 gives a scale of 1.5.
                    resolvedScale = impactModifiers.getAttribute(this.scaleAttribute, 1.0F);
                }
                
                // Pass the cast's attributes, on-hit effects and elemental cause through to the spawned entity
                HashMap<String, Float> entityAttributes = null;
                if (impactModifiers != null && impactModifiers.getAttributes() != null) {
                    // Copied into a new HashMap, so the spawned entity holds its own map,
                    // unaffected by later changes to the modifiers' map.
                    entityAttributes = new HashMap<>(impactModifiers.getAttributes());
                }
                // Both values stay null when no modifiers were resolved.
                String[] onHitEffectIds = impactModifiers != null ? impactModifiers.getOnHitEffectIds() : null;
                String elementalCauseId = impactModifiers != null ? impactModifiers.getElementalCauseId() : null;

                AbilityEntitySpawner.spawn(casterRef, commandBuffer, modelAsset, resolvedScale, resolvedLifetime, repeatRootIds, repeatIntervals, this.range, this.spawnMode, entityAttributes, onHitEffectIds, elementalCauseId);
            }
        }
    }

    @Override
    protected void simulateFirstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
    }

    /**
     * Returns each repeat's chain root id in configuration order. When Repeats is null it returns
     * an empty array instead of null.
     */
    @Nonnull
    public String[] getRepeatChainRootIds() {
        if (this.repeats == null) {
            return new String[0];
        } else {
            String[] ids = new String[this.repeats.length];

            for (int i = 0; i < this.repeats.length; i++) {
                ids[i] = this.repeats[i].chainRootId;
            }

            return ids;
        }
    }

    /**
     * Names the two attributes firstRun reads, lifetime first and then scale.
     */
    @Override
    public void collectAbilityAttributes(@Nonnull Consumer<String> out) {
        AbilityAttributeBinding.collect(out, this.lifetimeAttribute);
        AbilityAttributeBinding.collect(out, this.scaleAttribute);
    }

    /**
     * One repeat entry: a chain to run and the seconds between runs. Its codec requires Chain and
     * rejects an Interval of 0 or less.
     */
    public static class RepeatConfig {
        @Nonnull
        public static final BuilderCodec<SpawnAbilityEntityInteraction.RepeatConfig> CODEC = BuilderCodec.builder(
                    SpawnAbilityEntityInteraction.RepeatConfig.class, SpawnAbilityEntityInteraction.RepeatConfig::new
                )
                .documentation("One repeating chain: re-run at a fixed interval.")
                .append(
                    new KeyedCodec<>("Chain", RootInteraction.CHILD_ASSET_CODEC),
                    (o, v) -> o.chainRootId = v,
                    o -> o.chainRootId
                )
                .documentation(
                    "The chain to run each repeat; author a Selector there for the area the repeat affects. Author an inline chain ({ \"Interactions\": [...] }) or the id of a Root_* asset. The id of a plain interaction file does NOT work: only root-shaped assets register as chain roots."
                )
                .addValidator(Validators.nonNull())
                .addValidatorLate(() -> RootInteraction.VALIDATOR_CACHE.getValidator().late())
                .add()
                .append(
                    new KeyedCodec<>("Interval", Codec.FLOAT),
                    (o, v) -> o.intervalS = v,
                    o -> o.intervalS
                )
                .documentation("Seconds between runs.")
                .addValidator(Validators.greaterThan(0.0F))
                .add()
                .build();
        @Nullable
        protected String chainRootId;
        /**
         * Half a second between runs when Interval is absent.
         */
        protected float intervalS = 0.5F;
    }

    /**
     * Placement choice decoded through EnumCodec and forwarded to the spawner.
     */
    public static enum SpawnMode {
        AtLookTarget,
        AtCaster;

        private SpawnMode() {
        }
    }
}
