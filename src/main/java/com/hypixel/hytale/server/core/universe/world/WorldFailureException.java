/*
 * Runtime exception for world failures that carries two messages: the detail text passed to the
 * superclass along with the cause, and a separate Message meant for players.
 */
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.server.core.Message;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class WorldFailureException extends RuntimeException {
    @Nonnull
    private final Message playerMessage;

    public WorldFailureException(@Nonnull String msg, @Nonnull Message playerMessage, @Nullable Throwable cause) {
        super(msg, cause);
        this.playerMessage = playerMessage;
    }

    @Nonnull
    public Message getPlayerMessage() {
        return this.playerMessage;
    }
}
