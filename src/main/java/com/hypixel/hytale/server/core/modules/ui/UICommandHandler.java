/*
 * Functional interface behind CommandDefinition, so a handler can be a lambda taking the player's
 * ref, the store and a value that may be null.
 */
package com.hypixel.hytale.server.core.modules.ui;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Runs a serverside UI command that a player's client invoked, with the value the client sent.
 */
@FunctionalInterface
public interface UICommandHandler {
   void handle(@Nonnull Ref<EntityStore> player, @Nonnull Store<EntityStore> store, @Nullable Object value);
}
