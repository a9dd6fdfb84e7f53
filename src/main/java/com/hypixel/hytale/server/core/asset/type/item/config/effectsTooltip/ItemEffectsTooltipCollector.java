/*
 * calculate creates a private collector, walks the root interaction of each interaction type the
 * item defines, and turns what was gathered into an ItemEffectsTooltip. During a walk, into and
 * outof push and pop interaction ids on path, and collect answers from that path. into also
 * records effect lines and the largest cooldown. Effect lines and cooldown accumulate across every
 * chain of the item, while start clears only the path. No interactions, no effects or any failure
 * gives null.
 */
package com.hypixel.hytale.server.core.asset.type.item.config.effectsTooltip;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.InteractionCooldown;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.InteractionManager;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.client.TriggerCooldownInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.data.Collector;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.data.CollectorTag;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.none.simple.ApplyEffectInteraction;

import it.unimi.dsi.fastutil.ints.Int2FloatMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Walks an item's interaction trees to name the effects it applies and the cooldown its interactions trigger.
 */
public final class ItemEffectsTooltipCollector implements Collector {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    /**
     * collect answers true once path holds this many entries, and also when the interaction's id
     * is already on the path.
     */
    private static final int MAX_DEPTH = 64;

    /**
     * Insertion-ordered and keyed by tooltip key plus effect id, so an effect reached through
     * several interactions is listed once, at the place it was first found.
     */
    private final Map<String, Message> effects = new LinkedHashMap<>();
    private final List<String> path = new ArrayList<>();
    private float cooldown;

    @Nullable
    public static ItemEffectsTooltip calculate(@Nonnull Item item) {
        Map<InteractionType, String> interactions = item.getInteractions();

        if (interactions.isEmpty()) {
            return null;
        }

        ItemEffectsTooltipCollector collector = new ItemEffectsTooltipCollector();

        try {
            // The fixed VALUES order decides which chain is walked first, and so it sets the order
            // of effect lines.
            for (InteractionType type : InteractionType.VALUES) {
                String rootId = interactions.get(type);

                if (rootId == null) {
                    continue;
                }

                RootInteraction root = RootInteraction.getAssetMap().getAsset(rootId);
                if (root == null) {
                    continue;
                }

                // Each chain gets a fresh context without an entity, and interaction variables are
                // read from the item.
                InteractionContext context = InteractionContext.withoutEntity();
                context.setInteractionVarsGetter(c -> item.getInteractionVars());

                InteractionManager.walkChain(collector, type, context, root);
            }
        } catch (Throwable t) {
            LOGGER.at(Level.WARNING).withCause(t).log("Failed to collect the effects tooltip of item %s", item.getId());
            return null;
        }

        if (collector.effects.isEmpty()) {
            return null;
        }

        return new ItemEffectsTooltip(new ArrayList<>(collector.effects.values()), collector.cooldown);
    }

    private ItemEffectsTooltipCollector() {
    }

    @Override
    public void start() {
        this.path.clear();
    }

    @Override
    public void into(@Nonnull InteractionContext context, @Nullable Interaction interaction) {
        // A null interaction pushes an empty id, so the entry that outof removes always matches
        // the one added here.
        this.path.add(interaction != null ? interaction.getId() : "");

        if (interaction instanceof ApplyEffectInteraction applyEffect) {
            collectEffect(applyEffect);
        } else if (interaction instanceof TriggerCooldownInteraction triggerCooldown) {
            collectCooldown(triggerCooldown);
        }
    }

    @Override
    public boolean collect(@Nonnull CollectorTag tag, @Nonnull InteractionContext context, @Nonnull Interaction interaction) {
        return this.path.size() >= MAX_DEPTH || this.path.contains(interaction.getId());
    }

    @Override
    public void outof() {
        this.path.removeLast();
    }

    @Override
    public void finished() {
    }

    private void collectEffect(@Nonnull ApplyEffectInteraction applyEffect) {
        String tooltipKey = applyEffect.getTooltipKey();
        String effectId = applyEffect.getEffectId();

        if (tooltipKey == null || effectId == null) {
            return;
        }

        EntityEffect effect = EntityEffect.getAssetMap().getAsset(effectId);
        if (effect == null) {
            return;
        }

        this.effects.computeIfAbsent(tooltipKey + "/" + effectId, s -> createEffectLine(tooltipKey, applyEffect, effect));
    }

    private void collectCooldown(@Nonnull TriggerCooldownInteraction triggerCooldown) {
        InteractionCooldown interactionCooldown = triggerCooldown.getCooldown();

        // Keeps the largest cooldown seen in any chain. A null cooldown is ignored, and values at
        // or below zero never replace the initial zero.
        if (interactionCooldown != null && interactionCooldown.cooldown > this.cooldown) {
            this.cooldown = interactionCooldown.cooldown;
        }
    }

    @Nonnull
    private static Message createEffectLine(@Nonnull String tooltipKey, @Nonnull ApplyEffectInteraction applyEffect, @Nonnull EntityEffect effect) {
        Message message = Message.translation(tooltipKey);

        Int2FloatMap stats = effect.getEntityStats();
        // A value parameter is set only when the effect changes exactly one stat; with none or
        // several it is left out.
        boolean hasValue = stats != null && stats.size() == 1;
        float value = hasValue ? stats.values().iterator().nextFloat() : 0;

        if (hasValue) {
            formatNumberParameter(message, "value", value);
        }

        float interval = effect.getDamageCalculatorCooldown();

        if (interval > 0.0F) {
            formatNumberParameter(message, "interval", interval);
        }

        // A positive duration on the interaction overrides the effect's own duration.
        float duration = applyEffect.getDuration() > 0 ? applyEffect.getDuration() : effect.getDuration();

        // Infinite or non-positive durations stop here, so such lines have at most value and
        // interval parameters.
        if (effect.isInfinite() || duration <= 0.0F) {
            return message;
        }

        message.param("durationClockStyle", formatDuration(duration));
        message.param("durationSeconds", Math.round(duration));

        if (hasValue && interval > 0.0F) {
            // For example, value 2, duration 10 and interval 3 give 3 ticks and a total of 6,
            // passed as the integer 6.
            formatNumberParameter(message, "total", value * tickCount(duration, interval));
        }

        return message;
    }

    /**
     * Truncates, so a partial last interval is not counted: 10 / 3 gives 3.
     */
    static int tickCount(float duration, float interval) {
        return (int) (duration / interval);
    }

    private static void formatNumberParameter(@Nonnull Message message, @Nonnull String key, float value) {
        // Whole numbers are sent as int, so 5.0 shows as 5 while 2.5 stays a float.
        if (value == (int) value) {
            message.param(key, (int) value);
        } else {
            message.param(key, value);
        }
    }

    @Nonnull
    static String formatDuration(float seconds) {
        // Rounds to whole seconds first, then splits: 3725.4 becomes 3725 and gives "1:02:05",
        // while 95 gives "1:35" with no hours field. Locale.ROOT keeps the digits independent of
        // the server locale.
        int total = Math.round(seconds);
        int hours = total / 3600;
        int minutes = (total % 3600) / 60;
        int remainder = total % 60;

        return hours > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, remainder) : String.format(Locale.ROOT, "%d:%02d", minutes, remainder);
    }
}
