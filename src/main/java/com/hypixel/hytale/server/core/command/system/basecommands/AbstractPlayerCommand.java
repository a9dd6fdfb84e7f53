/*
 * Turns a command into one that needs a live player entity. executeSync checks the sender, then
 * queues the work on the player's world, where execute receives the store, the entity and the
 * PlayerRef already looked up.
 */
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * A command only a player in a world can run: it runs on the thread of the player's world, with the player's entity.
 * The console and other senders are refused with a message.
 */
public abstract class AbstractPlayerCommand extends CommandBase {
   protected AbstractPlayerCommand(@Nonnull String name, @Nonnull String descriptionKey) {
      super(name, descriptionKey);
   }

   protected AbstractPlayerCommand(@Nonnull String descriptionKey) {
      super(descriptionKey);
   }

   @Override
   protected final void executeSync(@Nonnull CommandContext context) {
      Ref<EntityStore> ref = context.senderAsPlayerRef();
      // A null ref means the sender is not a player; an invalid one means its entity is no longer
      // in the store. Both cases end here with the message.
      if (ref == null || !ref.isValid()) {
         context.sendMessage(Message.translation("server.commands.errors.playerOnly"));
         return;
      }

      Store<EntityStore> store = ref.getStore();
      World world = store.getExternalData().getWorld();
      // The body runs inside the task given to world.execute, not directly in executeSync.
      world.execute(() -> {
         // Looked up when the task runs; an entity without a PlayerRef is skipped with no message.
         PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
         if (playerRef != null) {
            this.execute(context, store, ref, playerRef, world);
         }
      });
   }

   protected abstract void execute(
      @Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world
   );
}
