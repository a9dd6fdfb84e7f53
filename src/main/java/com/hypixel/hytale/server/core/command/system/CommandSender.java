/*
 * The methods are all that a command run needs from its sender: a way to reply and two yes-or-no
 * checks.
 */
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;

import javax.annotation.Nonnull;

/**
 * Who typed a command: receives the answers and is asked for the permissions and permission groups that commands
 * name.
 */
public interface CommandSender {
   void sendMessage(@Nonnull Message message);

   boolean hasPermission(@Nonnull String permission);

   boolean isInPermissionGroup(@Nonnull String group);
}
