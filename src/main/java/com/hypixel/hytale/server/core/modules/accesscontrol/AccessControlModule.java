/*
 * Runs the access providers one after another in list order by chaining their futures, so a
 * provider is only asked after every earlier one has answered with no reason.
 */
package com.hypixel.hytale.server.core.modules.accesscontrol;

import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.modules.accesscontrol.provider.AccessProvider;
import com.hypixel.hytale.server.core.modules.accesscontrol.provider.JoinPermissionProvider;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

/**
 * Asks the access providers, in order, whether a joining player is let in; the join path refuses the player with
 * the first reason given.
 */
public class AccessControlModule extends JavaPlugin {
   public static final PluginManifest MANIFEST = PluginManifest.corePlugin(AccessControlModule.class).depends(PermissionsModule.class).build();
   private static AccessControlModule instance;
   @Nonnull
   private final List<AccessProvider> providers = List.of(new JoinPermissionProvider());

   public AccessControlModule(@Nonnull JavaPluginInit init) {
      super(init);
      instance = this;
   }

   public static AccessControlModule get() {
      return instance;
   }

   /** The first refusal of the providers, or empty when every provider lets the player in. */
   @Nonnull
   public CompletableFuture<Optional<Message>> getDisconnectReason(@Nonnull UUID uuid) {
      // Starts from an already completed empty answer, so with no providers the result is an
      // immediate empty reason.
      CompletableFuture<Optional<Message>> result = CompletableFuture.completedFuture(Optional.empty());
      for (AccessProvider provider : this.providers) {
         // A present reason is passed on as is and later providers are never called: with
         // providers A then B, a refusal from A skips B. If any provider's future fails, the whole
         // result fails.
         result = result.thenCompose(reason -> reason.isPresent() ? CompletableFuture.completedFuture(reason) : provider.getDisconnectReason(uuid));
      }

      return result;
   }
}
