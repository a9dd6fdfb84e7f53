/*
 * Holds the fixed join permission and builds a command's permission name by prefixing its dotted
 * path, so callers compare plain strings and nothing is looked up here.
 */
package com.hypixel.hytale.server.core.permissions;

import javax.annotation.Nonnull;

/**
 * Names of the server's permissions.
 */
public final class HytalePermissions {
   /** Lets a player join when the server requires a join permission. */
   @Nonnull
   public static final String SERVER_JOIN = "server.join";

   private HytalePermissions() {
   }

   /** The permission to run a command, by its dotted path: {@code model.seasondate} gives {@code command.model.seasondate}. */
   @Nonnull
   public static String fromCommand(@Nonnull String command) {
      return "command." + command;
   }
}
