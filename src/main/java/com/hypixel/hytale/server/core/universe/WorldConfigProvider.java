/*
 * Turns a world's config.json into a WorldConfig and back, using the WorldConfig codec both ways.
 * loadWorld reads the file at load and writes it back at once, and shutdown writes it again when
 * it changed. Both methods work only under the save folder they are given and keep no state
 * between calls.
 */
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.util.RawJsonReader;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

/**
 * Reads and writes a world's config.json in its save folder.
 */
public class WorldConfigProvider {
   public static final String FILE_NAME = "config.json";
   private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
   /**
    * Relaxed extended JSON writes most numbers as plain JSON values instead of typed wrappers.
    */
   private static final JsonWriterSettings JSON_SETTINGS = JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).indent(true).build();

   /**
    * The saved config, or a new one (not yet written) when the folder has none.
    */
   @Nonnull
   public WorldConfig load(@Nonnull Path savePath) throws IOException {
      Path file = savePath.resolve(FILE_NAME);
      // A missing file is the only case that yields a fresh config; a file that cannot be read or
      // decoded throws instead.
      if (!Files.exists(file)) {
         return new WorldConfig();
      }

      try (RawJsonReader reader = RawJsonReader.fromJsonString(Files.readString(file))) {
         ExtraInfo extraInfo = new ExtraInfo();
         WorldConfig config = WorldConfig.CODEC.decodeJson(reader, extraInfo);
         // Validation results gathered while decoding are logged or thrown here, and a throw fails
         // the load and with it the world's load.
         extraInfo.getValidationResults().logOrThrowValidatorExceptions(LOGGER);
         return config;
      }
   }

   /**
    * Writes through a temporary file, so a failed write leaves the old file.
    */
   @Nonnull
   public CompletableFuture<Void> save(@Nonnull Path savePath, @Nonnull WorldConfig config, @Nullable World world) {
      // All work happens on the calling thread, so the returned future is already complete, or
      // already failed with the exception when any step throws.
      try {
         Files.createDirectories(savePath);
         Path file = savePath.resolve(FILE_NAME).toAbsolutePath();
         // The temporary file sits next to the target, in the same folder, which an atomic move
         // needs.
         Path temp = file.resolveSibling(FILE_NAME + ".tmp");
         String json = WorldConfig.CODEC.encode(config, new ExtraInfo()).toJson(JSON_SETTINGS);
         Files.writeString(temp, json + System.lineSeparator(), StandardCharsets.UTF_8);
         // ATOMIC_MOVE with REPLACE_EXISTING swaps the file in one step; a file system that cannot
         // move atomically throws here, which fails the future and leaves the previous config.json
         // in place.
         Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
         return CompletableFuture.completedFuture(null);
      } catch (IOException | RuntimeException e) {
         return CompletableFuture.failedFuture(e);
      }
   }
}
