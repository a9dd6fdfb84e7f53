/*
 * Finds the base point a command's relative coordinates resolve against. The sender's entity
 * transform supplies it when the sender is a player. Otherwise the result depends on whether the
 * caller needs a relative base: it either fails with a translated error or falls back to the
 * origin.
 */
package com.hypixel.hytale.server.core.command.system.arguments.types;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.exceptions.GeneralCommandException;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

final class SenderPosition {
   @Nonnull
   private static final Message MESSAGE_COMMANDS_ERRORS_PLAYER_NOT_IN_WORLD = Message.translation("server.commands.errors.playerNotInWorld");
   @Nonnull
   private static final Message MESSAGE_COMMANDS_ERRORS_RELATIVE_POSITION_ARG = Message.translation("server.commands.errors.relativePositionArg");

   private SenderPosition() {
   }

   @Nonnull
   static Vector3d resolve(@Nonnull CommandContext context, @Nonnull ComponentAccessor<EntityStore> componentAccessor, boolean relative) {
      // Only player senders yield an entity ref; every other sender leaves it null.
      Ref<EntityStore> playerRef = context.isPlayer() ? context.senderAsPlayerRef() : null;
      if (playerRef == null) {
         // Without a player there is no position to offset from, so a relative request cannot be
         // met.
         if (relative) {
            throw new GeneralCommandException(MESSAGE_COMMANDS_ERRORS_RELATIVE_POSITION_ARG);
         }

         // Callers with only absolute coordinates ignore the base, so the origin is enough here.
         return new Vector3d();
      }

      // A ref can exist while its entity is no longer in a world, which is reported separately
      // from the non-player case.
      if (!playerRef.isValid()) {
         throw new GeneralCommandException(MESSAGE_COMMANDS_ERRORS_PLAYER_NOT_IN_WORLD);
      }

      TransformComponent transformComponent = componentAccessor.getComponent(playerRef, TransformComponent.getComponentType());

      // A valid player ref is expected to carry a transform; the assert is only checked when
      // assertions are enabled.
      assert transformComponent != null;

      return transformComponent.getPosition();
   }
}
