/*
 * Keeps each user's granted permissions and groups in two concurrent maps keyed by UUID. setup
 * fills them from the JSON file, and the add methods can add more at any time. The constructor
 * publishes the instance through a static field that get() returns, which is how PlayerRef reaches
 * it. Lookups take no lock, and a user with no entry counts as having no permissions and no
 * groups.
 */
package com.hypixel.hytale.server.core.permissions;

import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.annotation.Nonnull;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * The permissions granted to each user and the permission groups each user is in, read at set-up from
 * {@code permissions.json} in the working folder when it exists:
 * {@code {"<uuid>": {"Permissions": ["command.model.seasondate"], "Groups": ["hytale:WorldEditor"]}}}.
 */
public class PermissionsModule extends JavaPlugin {
   public static final PluginManifest MANIFEST = PluginManifest.corePlugin(PermissionsModule.class).build();
   private static final Path FILE = Path.of("permissions.json");
   /**
    * Assigned by the constructor, so get() returns null until the plugin manager has created this
    * plugin.
    */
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

   @Override
   protected void setup() {
      // A missing file is not an error; the maps simply start empty.
      if (Files.exists(FILE)) {
         try {
            // Parsed as BSON's JSON form: each top-level key must be a UUID string and each value
            // a document.
            BsonDocument users = BsonDocument.parse(Files.readString(FILE));
            for (Map.Entry<String, BsonValue> user : users.entrySet()) {
               UUID uuid = UUID.fromString(user.getKey());
               BsonDocument grants = user.getValue().asDocument();
               // Absent arrays default to empty, so a user may list only permissions or only
               // groups.
               for (BsonValue permission : grants.getArray("Permissions", new BsonArray())) {
                  this.addUserPermission(uuid, permission.asString().getValue());
               }
               for (BsonValue group : grants.getArray("Groups", new BsonArray())) {
                  this.addUserToGroup(uuid, group.asString().getValue());
               }
            }
         } catch (IOException | RuntimeException e) {
            this.getLogger().at(Level.SEVERE).withCause(e).log("Failed to read %s", FILE);
         }
      }
   }

   /** Whether the user was granted the permission; the default when not. */
   public boolean hasPermission(@Nonnull UUID uuid, @Nonnull String permission, boolean defaultValue) {
      return this.userPermissions.getOrDefault(uuid, Set.of()).contains(permission) || defaultValue;
   }

   @Nonnull
   public Set<String> getGroupsForUser(@Nonnull UUID uuid) {
      // Returns an immutable snapshot, so later grants don't show in it and callers can't change
      // the stored set.
      return Set.copyOf(this.userGroups.getOrDefault(uuid, Set.of()));
   }

   public void addUserPermission(@Nonnull UUID uuid, @Nonnull String permission) {
      // The user's set is made on the first grant as a concurrent key set, and granting the same
      // permission twice has no further effect.
      this.userPermissions.computeIfAbsent(uuid, k -> ConcurrentHashMap.newKeySet()).add(permission);
   }

   public void addUserToGroup(@Nonnull UUID uuid, @Nonnull String group) {
      this.userGroups.computeIfAbsent(uuid, k -> ConcurrentHashMap.newKeySet()).add(group);
   }
}
