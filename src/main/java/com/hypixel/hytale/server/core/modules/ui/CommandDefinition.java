/*
 * Pairs a command id with the UICommandHandler that runs it. execute passes the player's ref, the
 * store and the parameter the client sent straight to the handler, and adds no checks of its own.
 */
package com.hypixel.hytale.server.core.modules.ui;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A command a surface registered under an id, which its view binds to by that id.
 */
public final class CommandDefinition {
   @Nonnull
   private final String id;
   @Nonnull
   private final UICommandHandler handler;

   public CommandDefinition(@Nonnull String id, @Nonnull UICommandHandler handler) {
      this.id = id;
      this.handler = handler;
   }

   @Nonnull
   public String getId() {
      return this.id;
   }

   public void execute(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nullable Object parameter) {
      this.handler.handle(ref, store, parameter);
   }
}
