/*
 * Refuses builder tool commands while the player's state in BuilderToolsPlugin reports busy, and
 * sends the player a translated notice when it refuses.
 */
package com.hypixel.hytale.builtin.buildertools;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Rules on when a player's builder tool commands may run.
 */
public final class PrototypePlayerBuilderToolSettings {
   /**
    * Holds only a static check, so it is never instantiated.
    */
   private PrototypePlayerBuilderToolSettings() {
   }

   /**
    * False, telling the player so, while an earlier edit of theirs is still queued or running.
    */
   public static boolean isOkayToDoCommandsOnSelection(@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull Store<EntityStore> store) {
      if (BuilderToolsPlugin.getState(playerRef).isBusy()) {
         // The message is sent here before returning false, so a caller that gets false does not
         // need to tell the player.
         playerRef.sendMessage(Message.translation("server.builderTools.editInProgress"));
         return false;
      } else {
         return true;
      }
   }
}
