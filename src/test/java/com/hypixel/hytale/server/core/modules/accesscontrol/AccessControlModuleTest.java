/*
 * Checks the disconnect reason the access-control module gives one player under two server
 * configs: one where anyone may join, and one with RequireJoinPermission set. The same
 * PluginManager is set up and shut down once for each config. Each new HytaleServer is built on
 * its config file before the modules are set up.
 */
package com.hypixel.hytale.server.core.modules.accesscontrol;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.permissions.HytalePermissions;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.PluginManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AccessControlModuleTest {
   @TempDir
   Path dir;

   @Test
   void joinPermissionIsAskedOnlyWhenTheConfigRequiresIt() throws Exception {
      UUID uuid = UUID.randomUUID();
      // open.json is never written into the fresh temp directory, so this server runs without
      // RequireJoinPermission.
      new HytaleServer(this.dir.resolve("open.json"));
      PluginManager plugins = new PluginManager();
      plugins.setup(List.of(AccessControlModule.class, PermissionsModule.class));
      assertEquals(Optional.empty(), reason(uuid));
      plugins.shutdown();

      Path locked = this.dir.resolve("locked.json");
      Files.writeString(locked, "{\"RequireJoinPermission\": true}");
      new HytaleServer(locked);
      plugins.setup(List.of(AccessControlModule.class, PermissionsModule.class));
      try {
         // Each step adds one grant. With no group the reason is notWhitelisted, with the group
         // alone it is serverLocked, and with the group and the permission there is no reason.
         assertEquals(Optional.of("client.general.disconnect.notWhitelisted"), reason(uuid));
         PermissionsModule.get().addUserToGroup(uuid, "hytale:Whitelist");
         assertEquals(Optional.of("client.general.disconnect.serverLocked"), reason(uuid));
         PermissionsModule.get().addUserPermission(uuid, HytalePermissions.SERVER_JOIN);
         assertEquals(Optional.empty(), reason(uuid));
         assertEquals(Optional.of("client.general.disconnect.notWhitelisted"), reason(UUID.randomUUID()));
      } finally {
         plugins.shutdown();
      }
   }

   /**
    * Blocks on the async lookup and reduces the optional Message to its message id, so an empty
    * result means the player may join.
    */
   private static Optional<String> reason(UUID uuid) {
      return AccessControlModule.get().getDisconnectReason(uuid).join().map(Message::getFormattedMessage).map(message -> message.messageId);
   }
}
