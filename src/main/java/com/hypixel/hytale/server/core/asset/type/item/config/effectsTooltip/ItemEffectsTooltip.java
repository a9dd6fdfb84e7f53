/*
 * Holds the effect lines and the cooldown in seconds shown in an item's tooltip, and converts them
 * to the protocol form by formatting each message in list order.
 */
package com.hypixel.hytale.server.core.asset.type.item.config.effectsTooltip;

import com.hypixel.hytale.protocol.FormattedMessage;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.io.NetworkSerializable;

import java.util.List;

import javax.annotation.Nonnull;

public record ItemEffectsTooltip(
    @Nonnull List<Message> effects, float cooldownS
) implements NetworkSerializable<com.hypixel.hytale.protocol.ItemEffectsTooltip> {
    /**
     * List.copyOf stores an unmodifiable copy, so later changes to the caller's list do not reach
     * the record; it throws on a null list or a null element.
     */
    public ItemEffectsTooltip {
        effects = List.copyOf(effects);
    }

    @Nonnull
    @Override
    public com.hypixel.hytale.protocol.ItemEffectsTooltip toPacket() {
        FormattedMessage[] messages = new FormattedMessage[this.effects.size()];

        for (int i = 0; i < messages.length; i++) {
            messages[i] = this.effects.get(i).getFormattedMessage();
        }

        return new com.hypixel.hytale.protocol.ItemEffectsTooltip(messages, this.cooldownS);
    }
}
