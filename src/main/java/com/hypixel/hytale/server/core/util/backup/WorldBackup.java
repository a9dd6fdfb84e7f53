/*
 * Archives one world's save directory into a backup zip before its chunk storage is migrated.
 * createStorageMigrationBackup resolves the target folder through backupDirectory, names the file
 * by local time and world name, and adds a config.json whose chunk storage is the previous
 * provider. It passes everything to BackupUtil.zipDirectory with entry paths from entryPrefix.
 */
package com.hypixel.hytale.server.core.util.backup;

import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.common.util.PathUtil;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;
import com.hypixel.hytale.server.core.universe.world.storage.provider.IChunkStorageProvider;
import com.hypixel.hytale.server.core.util.BsonUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import javax.annotation.Nonnull;

import org.bson.BsonDocument;

public final class WorldBackup {
   private static final String STORAGE_MIGRATION_DIR = "migration";
   /**
    * Underscores and dashes keep the timestamp free of colons, which are invalid in some file
    * systems.
    */
   private static final DateTimeFormatter FILE_DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

   private WorldBackup() {
   }

   @Nonnull
   public static Path createStorageMigrationBackup(@Nonnull World world, @Nonnull IChunkStorageProvider<?> previousStorage) throws IOException {
      Path directory = backupDirectory().resolve("migration");
      Files.createDirectories(directory);
      // Slashes in the world name become underscores, so "a/b" yields "<timestamp>_a_b.zip" inside
      // the migration folder.
      String fileName = FILE_DATE_FORMATTER.format(LocalDateTime.now(ZoneId.systemDefault())) + "_" + world.getName().replace('/', '_').replace('\\', '_') + ".zip";
      // The archive is written to a temporary file and only renamed once complete
      Path tempZip = directory.resolve(fileName + ".tmp");
      Path backupZip = directory.resolve(fileName);
      ExtraInfo extraInfo = ExtraInfo.THREAD_LOCAL.get();
      // Store the config with the chunk storage that was in use before the migration
      BsonDocument config = WorldConfig.CODEC.encode(world.getWorldConfig(), extraInfo).asDocument().clone();
      // Overwrites the ChunkStorage key; the clone keeps this edit off the document the encoder
      // returned.
      config.put("ChunkStorage", IChunkStorageProvider.CODEC.encode(previousStorage, extraInfo));
      byte[] configBytes = BsonUtil.toJson(config).getBytes(StandardCharsets.UTF_8);

      try {
         BackupUtil.zipDirectory(world.getSavePath(), entryPrefix(world), Map.of("config.json", configBytes), "Backup before a chunk storage migration", tempZip);
         // With no copy options the move fails if the target already exists, for example the same
         // world backed up twice within one second.
         Files.move(tempZip, backupZip);
         return backupZip;
      } catch (IOException | RuntimeException e) {
         // Removes the partial temp file on any IO or runtime failure, then rethrows the original
         // error.
         Files.deleteIfExists(tempZip);
         throw e;
      }
   }

   @Nonnull
   private static Path backupDirectory() {
      Path configured = HytaleServer.get().getConfig().getBackupConfig().getDirectory();
      // Falls back to a sibling of the universe folder: /srv/universe resolves to /srv/backup once
      // normalize removes "..".
      return configured != null ? configured : Universe.get().getPath().resolve("../backup").normalize();
   }

   // Entries keep the world's path relative to the universe, or fall back to worlds/<name>/
   @Nonnull
   private static String entryPrefix(@Nonnull World world) {
      // Both paths are made absolute and normalized so the child check compares like forms.
      Path universePath = Universe.get().getPath().toAbsolutePath().normalize();
      Path savePath = world.getSavePath().toAbsolutePath().normalize();
      return PathUtil.isChildOf(universePath, savePath) ? PathUtil.toUnixPathString(universePath.relativize(savePath)) + "/" : "worlds/" + world.getName() + "/";
   }
}
