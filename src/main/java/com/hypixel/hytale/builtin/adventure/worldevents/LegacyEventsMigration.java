/*
 * Migrates a legacy global events file, events.json, and its events.json.bak from the universe
 * folder into a disk resource directory as GlobalWorldEvents.json. The no-argument run() gets that
 * directory from the server's configured resource storage provider and passes it to the two-path
 * overload. The overload decodes both files with the GlobalWorldEventManager codec, then moves
 * valid files into place and renames invalid ones with a ".corrupt" suffix. The primary file is
 * handled before the backup, so the backup's destination depends on whether the primary was valid.
 */
package com.hypixel.hytale.builtin.adventure.worldevents;

import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.util.RawJsonReader;
import com.hypixel.hytale.common.util.PathUtil;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.Constants;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.HytaleServerConfig;
import com.hypixel.hytale.server.core.Options;
import com.hypixel.hytale.server.core.universe.resources.DefaultUniverseResourceStorageProvider;
import com.hypixel.hytale.server.core.universe.resources.DiskUniverseResourceStorageProvider;
import com.hypixel.hytale.server.core.universe.resources.IUniverseResourceStorageProvider;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

final class LegacyEventsMigration {
   private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
   private static final String LEGACY_FILENAME = "events.json";

   private LegacyEventsMigration() {
   }

   /**
    * Does nothing when Options.isBare() is true.
    */
   static void run() {
      if (!Options.isBare()) {
         HytaleServerConfig config = HytaleServer.get().getConfig();
         Path directory = resolveDiskResourceDirectory(config.getUniverseResourceStorageProvider());
         Path legacy = Constants.UNIVERSE_PATH.resolve("events.json");
         // A null directory means the provider is neither the disk nor the default kind, so
         // nothing is migrated and a warning is logged only if a legacy file exists.
         if (directory == null) {
            if (Files.exists(legacy)) {
               LOGGER.at(Level.WARNING).log("Legacy global events file %s cannot migrate to a custom universe resource storage", legacy);
            }
         } else if (PathUtil.isInTrustedRoot(directory)) {
            run(Constants.UNIVERSE_PATH, directory);
         }
      }
   }

   static void run(@Nonnull Path universePath, @Nonnull Path directory) {
      Path legacy = universePath.resolve("events.json");
      Path legacyBackup = universePath.resolve("events.json.bak");
      // Returns without action when neither the primary nor the backup exists.
      if (Files.exists(legacy) || Files.exists(legacyBackup)) {
         Path target = directory.resolve("GlobalWorldEvents.json");
         // An existing target stops the whole migration, so the backup is left in place as well.
         if (Files.exists(target)) {
            LOGGER.at(Level.WARNING).log("Legacy global events file %s was not migrated because %s already exists", legacy, target);
         } else {
            // Both files are decoded before the directory is created or anything is moved, so the
            // backup's destination can depend on the primary's result.
            FileState primaryState = checkLegacyFile(legacy);
            FileState backupState = checkLegacyFile(legacyBackup);
            boolean primaryValid = primaryState == FileState.VALID;
            boolean backupValid = backupState == FileState.VALID;

            try {
               Files.createDirectories(directory);
            } catch (IOException e) {
               LOGGER.at(Level.WARNING).withCause(e).log("Failed to migrate legacy global events file %s", legacy);
               return;
            }

            // For example, if both files are valid, events.json becomes GlobalWorldEvents.json and
            // events.json.bak becomes GlobalWorldEvents.json.bak. If only the backup is valid,
            // events.json becomes events.json.corrupt and the backup becomes
            // GlobalWorldEvents.json.
            quarantineOrMove(legacy, primaryValid, target);
            // The backup takes the main target only when the primary file did not claim it
            quarantineOrMove(legacyBackup, backupValid, primaryValid ? target.resolveSibling(target.getFileName() + ".bak") : target);
         }
      }
   }

   @Nonnull
   private static FileState checkLegacyFile(@Nonnull Path file) {
      if (!Files.exists(file)) {
         return FileState.MISSING;
      } else {
         String content;
         try {
            content = Files.readString(file);
         } catch (IOException e) {
            LOGGER.at(Level.WARNING).log("Legacy global events file %s could not be read or decoded and will be set aside: %s", file, e.getMessage());
            return FileState.INVALID;
         }

         try {
            FileState result;
            try (RawJsonReader reader = RawJsonReader.fromJsonString(content)) {
               ExtraInfo extraInfo = new ExtraInfo();
               GlobalWorldEventManager.CODEC.decodeJson(reader, extraInfo);
               extraInfo.getValidationResults().logOrThrowValidatorExceptions(LOGGER);
               result = FileState.VALID;
            }

            return result;
         } catch (Exception e) {
            LOGGER.at(Level.WARNING).log("Legacy global events file %s could not be read or decoded and will be set aside: %s", file, e.getMessage());
            return FileState.INVALID;
         }
      }
   }

   // Valid files are moved to the destination; invalid ones are renamed in place with a ".corrupt" suffix
   private static void quarantineOrMove(@Nonnull Path file, boolean valid, @Nonnull Path destination) {
      // A missing file is skipped. If the destination already exists, the file stays where it is.
      // A failed move is only logged, so the caller's next move still runs.
      if (Files.exists(file)) {
         Path moveTo = valid ? destination : file.resolveSibling(file.getFileName() + ".corrupt");
         if (Files.exists(moveTo)) {
            LOGGER.at(Level.WARNING).log("Legacy global events file %s was not moved because %s already exists", file, moveTo);
         } else {
            try {
               Files.move(file, moveTo);
            } catch (IOException e) {
               LOGGER.at(Level.WARNING).withCause(e).log("Failed to move legacy global events file %s to %s", file, moveTo);
            }
         }
      }
   }

   @Nullable
   private static Path resolveDiskResourceDirectory(@Nonnull IUniverseResourceStorageProvider provider) {
      // A disk provider gives its own path, a default provider gives the path of the shared
      // DEFAULT instance, and any other provider gives null.
      if (provider instanceof DiskUniverseResourceStorageProvider disk) {
         return disk.getPath();
      } else {
         if (provider instanceof DefaultUniverseResourceStorageProvider) {
            return DefaultUniverseResourceStorageProvider.DEFAULT.getPath();
         }
         return null;
      }
   }

   /**
    * Only VALID files are moved to the target, so MISSING and INVALID both count as not valid when
    * choosing the backup's destination.
    */
   private static enum FileState {
      MISSING,
      VALID,
      INVALID;
   }
}
