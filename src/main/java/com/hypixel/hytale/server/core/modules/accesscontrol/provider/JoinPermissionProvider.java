/*
 * Decides whether a player may join by returning an already completed future that holds either no
 * message (the player is let in) or a translated disconnect message. When the server config does
 * not require join permission, every player is allowed. Otherwise the permissions module is asked
 * for the join permission, and a refused player gets one of two messages depending on group
 * membership.
 */
package com.hypixel.hytale.server.core.modules.accesscontrol.provider;

import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.permissions.HytalePermissions;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

public class JoinPermissionProvider implements AccessProvider {
   /**
    * An empty Optional means there is no disconnect reason. The three futures are built once and
    * shared by every call, so callers never wait on them.
    */
   @Nonnull
   private static final CompletableFuture<Optional<Message>> ALLOWED = CompletableFuture.completedFuture(Optional.empty());
   @Nonnull
   private static final CompletableFuture<Optional<Message>> REFUSED = CompletableFuture.completedFuture(Optional.of(Message.translation("client.general.disconnect.notWhitelisted")));
   @Nonnull
   private static final CompletableFuture<Optional<Message>> LOCKED = CompletableFuture.completedFuture(Optional.of(Message.translation("client.general.disconnect.serverLocked")));

   public JoinPermissionProvider() {
   }

   @Nonnull
   @Override
   public CompletableFuture<Optional<Message>> getDisconnectReason(@Nonnull UUID uuid) {
      if (!HytaleServer.get().getConfig().isRequireJoinPermission()) {
         return ALLOWED;
      } else {
         PermissionsModule permissions = PermissionsModule.get();
         if (permissions.hasPermission(uuid, HytalePermissions.SERVER_JOIN, false)) {
            return ALLOWED;
         } else {
            // Whitelisted users without the join permission see the server as locked
            return permissions.getGroupsForUser(uuid).contains("hytale:Whitelist") ? LOCKED : REFUSED;
         }
      }
   }
}
