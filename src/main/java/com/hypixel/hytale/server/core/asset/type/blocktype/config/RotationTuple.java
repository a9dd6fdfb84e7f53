package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import javax.annotation.Nonnull;

/**
 * The rotation a block is placed with: its yaw, pitch and roll quarter turns.
 */
public record RotationTuple(@Nonnull Rotation yaw, @Nonnull Rotation pitch, @Nonnull Rotation roll) {
}
