/*
 * Implemented once per kind of check; AccessControlModule chains the implementations and stops at
 * the first non-empty reason.
 */
package com.hypixel.hytale.server.core.modules.accesscontrol.provider;

import com.hypixel.hytale.server.core.Message;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

/**
 * Decides whether a player may join: the future gives the reason the player is refused, or empty to let them in.
 */
public interface AccessProvider {
   @Nonnull
   CompletableFuture<Optional<Message>> getDisconnectReason(@Nonnull UUID uuid);
}
