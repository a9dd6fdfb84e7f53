/*
 * Loads, holds and saves the server's JSON config. CODEC maps each top-level key to a section, and
 * each section setter replaces a missing section with a fresh default. After decoding, the work
 * pool and scheduler sections are handed this config so their edits can flag a change. load
 * decodes the file, or writes the defaults when there is none. save writes through a temporary
 * file, clearing the changed flag first and setting it again on failure.
 */
package com.hypixel.hytale.server.core;

import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.util.RawJsonReader;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.config.CrashRecoveryConfig;
import com.hypixel.hytale.server.core.config.SchedulerConfig;
import com.hypixel.hytale.server.core.config.WorkPoolConfig;
import com.hypixel.hytale.server.core.universe.resources.DefaultUniverseResourceStorageProvider;
import com.hypixel.hytale.server.core.universe.resources.IUniverseResourceStorageProvider;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

/**
 * The server's {@code config.json}: one section per part of the server. Sections flag their
 * changes with {@link #markChanged()}, and the file is rewritten only when something changed.
 */
public class HytaleServerConfig {
   private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
   /**
    * Relaxed mode writes plain JSON numbers rather than typed wrappers, and indent spreads the
    * output over several lines.
    */
   private static final JsonWriterSettings JSON_SETTINGS = JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).indent(true).build();
   @Nonnull
   public static final BuilderCodec<HytaleServerConfig> CODEC = BuilderCodec.builder(HytaleServerConfig.class, HytaleServerConfig::new)
      .append(new KeyedCodec<>("WorkPool", WorkPoolConfig.CODEC), (o, v) -> o.workPoolConfig = v != null ? v : new WorkPoolConfig(), o -> o.workPoolConfig)
      .documentation("The worker threads for heavy background work, such as world generation.")
      .add()
      .append(new KeyedCodec<>("Scheduler", SchedulerConfig.CODEC), (o, v) -> o.schedulerConfig = v != null ? v : new SchedulerConfig(), o -> o.schedulerConfig)
      .documentation("The threads that run scheduled tasks.")
      .add()
      .append(new KeyedCodec<>("Defaults", HytaleServerConfig.Defaults.CODEC), (o, v) -> o.defaults = v != null ? v : new HytaleServerConfig.Defaults(), o -> o.defaults)
      .documentation("The default world and what the server does when a world crashes.")
      .add()
      .append(new KeyedCodec<>("Backup", HytaleServerConfig.BackupConfig.CODEC), (o, v) -> o.backupConfig = v != null ? v : new HytaleServerConfig.BackupConfig(), o -> o.backupConfig)
      .documentation("Where world backups are written.")
      .add()
      .append(new KeyedCodec<>("RequireJoinPermission", Codec.BOOLEAN), (o, v) -> o.requireJoinPermission = v, o -> o.requireJoinPermission)
      .documentation("Whether a player needs the join permission to join.")
      .add()
      .append(
         new KeyedCodec<>("UniverseResourceStorage", IUniverseResourceStorageProvider.CODEC),
         (o, v) -> o.universeResourceStorageProvider = v != null ? v : new DefaultUniverseResourceStorageProvider(),
         o -> o.universeResourceStorageProvider
      )
      .documentation("Where the universe-wide resources, such as the global world events, are stored.")
      .add()
      .afterDecode(HytaleServerConfig::attachSections)
      .build();
   @Nonnull
   private WorkPoolConfig workPoolConfig = new WorkPoolConfig(this);
   @Nonnull
   private SchedulerConfig schedulerConfig = new SchedulerConfig(this);
   @Nonnull
   private HytaleServerConfig.Defaults defaults = new HytaleServerConfig.Defaults();
   @Nonnull
   private HytaleServerConfig.BackupConfig backupConfig = new HytaleServerConfig.BackupConfig();
   /**
    * False unless the file sets it, so by default joining needs no permission.
    */
   private boolean requireJoinPermission;
   @Nonnull
   private IUniverseResourceStorageProvider universeResourceStorageProvider = new DefaultUniverseResourceStorageProvider();
   /**
    * Starts false, so a config read from disk is not rewritten until something flags a change.
    */
   private final AtomicBoolean changed = new AtomicBoolean();

   /**
    * Reads the config file; when it is absent, the defaults are written to it. Clamped values are
    * logged by their sections, unknown keys are logged as warnings, and invalid values throw.
    */
   @Nonnull
   public static HytaleServerConfig load(@Nonnull Path path) throws IOException {
      // A missing file becomes a default config that is written at once; a failure of that save
      // propagates out of load.
      if (!Files.exists(path)) {
         HytaleServerConfig config = new HytaleServerConfig();
         config.save(path);
         LOGGER.atInfo().log("Created %s with the default settings", path);
         return config;
      }

      HytaleServerConfig config;
      // The whole file is read into a string first, and the reader is closed when the block ends,
      // even if decoding throws.
      try (RawJsonReader reader = RawJsonReader.fromJsonString(Files.readString(path))) {
         ExtraInfo extraInfo = new ExtraInfo();
         config = CODEC.decodeJson(reader, extraInfo);
         // Runs after decoding, so clamp messages and warnings are logged, and any error is
         // thrown, before the config is returned.
         extraInfo.getValidationResults().logOrThrowValidatorExceptions(LOGGER);
      }

      return config;
   }

   private void attachSections() {
      this.workPoolConfig.setHytaleServerConfig(this);
      this.schedulerConfig.setHytaleServerConfig(this);
   }

   @Nonnull
   public WorkPoolConfig getWorkPoolConfig() {
      return this.workPoolConfig;
   }

   @Nonnull
   public SchedulerConfig getSchedulerConfig() {
      return this.schedulerConfig;
   }

   @Nonnull
   public IUniverseResourceStorageProvider getUniverseResourceStorageProvider() {
      return this.universeResourceStorageProvider;
   }

   @Nonnull
   public HytaleServerConfig.Defaults getDefaults() {
      return this.defaults;
   }

   @Nonnull
   public HytaleServerConfig.BackupConfig getBackupConfig() {
      return this.backupConfig;
   }

   public boolean isRequireJoinPermission() {
      return this.requireJoinPermission;
   }

   public void markChanged() {
      this.changed.set(true);
   }

   /**
    * Writes the file if a change was flagged since the last save, and tells whether it did.
    */
   public boolean saveIfChanged(@Nonnull Path path) throws IOException {
      // Returns false without touching the disk when no change was flagged, for example right
      // after load.
      if (!this.changed.get()) {
         return false;
      }

      this.save(path);
      return true;
   }

   /**
    * Writes the whole config through a temporary file, so a failed write leaves the old file.
    */
   public void save(@Nonnull Path path) throws IOException {
      // Cleared before encoding, so a markChanged from another thread during the write leaves the
      // flag set and the next saveIfChanged writes again.
      this.changed.set(false);
      String json = CODEC.encode(this, new ExtraInfo()).toJson(JSON_SETTINGS);
      // Made absolute so the temporary file sits in the same folder as the target, for example
      // config.json and config.json.tmp, which keeps the move within one folder.
      Path absolute = path.toAbsolutePath();
      Path temp = absolute.resolveSibling(absolute.getFileName() + ".tmp");

      try {
         Files.writeString(temp, json + System.lineSeparator(), StandardCharsets.UTF_8);
         // ATOMIC_MOVE replaces the file in one step, so a reader sees either the old or the new
         // content; when the file system cannot move atomically, the move throws and the catch
         // below runs.
         Files.move(temp, absolute, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
      } catch (IOException | RuntimeException e) {
         // The change is still unsaved.
         this.changed.set(true);
         // The temporary file is removed, then the original exception is rethrown to the caller.
         Files.deleteIfExists(temp);
         throw e;
      }
   }

   /**
    * The world created at start, and the crash recovery of worlds whose own config sets none.
    */
   public static class Defaults {
      /**
       * The starting value of world, and so the world that start opens when the config file names
       * no other.
       */
      public static final String DEFAULT_WORLD = "default";
      @Nonnull
      public static final BuilderCodec<HytaleServerConfig.Defaults> CODEC = BuilderCodec.builder(HytaleServerConfig.Defaults.class, HytaleServerConfig.Defaults::new)
         .append(new KeyedCodec<>("World", Codec.STRING), (o, v) -> o.world = v, o -> o.world)
         .add()
         .append(new KeyedCodec<>("CrashRecovery", CrashRecoveryConfig.CODEC), (o, v) -> o.crashRecovery = v != null ? v : new CrashRecoveryConfig(), o -> o.crashRecovery)
         .add()
         .build();
      @Nonnull
      private String world = DEFAULT_WORLD;
      @Nonnull
      private CrashRecoveryConfig crashRecovery = new CrashRecoveryConfig();

      @Nonnull
      public String getWorld() {
         return this.world;
      }

      @Nonnull
      public CrashRecoveryConfig getCrashRecovery() {
         return this.crashRecovery;
      }
   }

   /**
    * The folder world backups are written to; none set means a backup folder beside the universe.
    */
   public static class BackupConfig {
      @Nonnull
      public static final BuilderCodec<HytaleServerConfig.BackupConfig> CODEC = BuilderCodec.builder(
            HytaleServerConfig.BackupConfig.class, HytaleServerConfig.BackupConfig::new
         )
         .append(new KeyedCodec<>("Directory", Codec.STRING), (o, v) -> o.directory = v, o -> o.directory)
         .add()
         .build();
      @Nullable
      private String directory;

      @Nullable
      public Path getDirectory() {
         // Converted on each call; a relative string stays relative and resolves against the
         // working folder when used.
         return this.directory == null ? null : Path.of(this.directory);
      }
   }
}
