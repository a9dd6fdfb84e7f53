package com.hypixel.hytale.server.core.permissions;

import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * The permissions granted to each user and the permission groups each user is in.
 */
public class PermissionsModule extends JavaPlugin {
   public static final PluginManifest MANIFEST = PluginManifest.corePlugin(PermissionsModule.class).build();
   private static PermissionsModule instance;
   @Nonnull
   private final Map<UUID, Set<String>> userPermissions = new ConcurrentHashMap<>();
   @Nonnull
   private final Map<UUID, Set<String>> userGroups = new ConcurrentHashMap<>();

   public PermissionsModule(@Nonnull JavaPluginInit init) {
      super(init);
      instance = this;
   }

   public static PermissionsModule get() {
      return instance;
   }

   /** Whether the user was granted the permission; the default when not. */
   public boolean hasPermission(@Nonnull UUID uuid, @Nonnull String permission, boolean defaultValue) {
      return this.userPermissions.getOrDefault(uuid, Set.of()).contains(permission) || defaultValue;
   }

   @Nonnull
   public Set<String> getGroupsForUser(@Nonnull UUID uuid) {
      return Set.copyOf(this.userGroups.getOrDefault(uuid, Set.of()));
   }

   public void addUserPermission(@Nonnull UUID uuid, @Nonnull String permission) {
      this.userPermissions.computeIfAbsent(uuid, k -> ConcurrentHashMap.newKeySet()).add(permission);
   }

   public void addUserToGroup(@Nonnull UUID uuid, @Nonnull String group) {
      this.userGroups.computeIfAbsent(uuid, k -> ConcurrentHashMap.newKeySet()).add(group);
   }
}
