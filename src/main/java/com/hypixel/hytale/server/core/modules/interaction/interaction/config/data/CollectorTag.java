package com.hypixel.hytale.server.core.modules.interaction.interaction.config.data;

import com.hypixel.hytale.protocol.InteractionType;

import javax.annotation.Nonnull;

/**
 * Where a walk met an interaction: the interaction type the chain was walked for and the
 * interaction's position in its root's list.
 */
public record CollectorTag(@Nonnull InteractionType type, int index) {
}
