/*
 * Reads and writes each universe resource as a JSON file named after its type's id, using that
 * type's codec. A load returns null when the file is missing, and UniverseResources then makes a
 * fresh resource. The folder comes from the server config's "Path" or, when none is set, from the
 * Default provider's folder.
 */
package com.hypixel.hytale.server.core.universe.resources;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.util.RawJsonReader;
import com.hypixel.hytale.logger.HytaleLogger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

/**
 * Keeps each universe resource as {@code <Path>/<id>.json}. A save writes a temporary file first and then moves it
 * over the old one, so a crash mid-save leaves the previous file.
 */
public class DiskUniverseResourceStorageProvider implements IUniverseResourceStorageProvider {
   public static final String ID = "Disk";
   private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
   private static final JsonWriterSettings JSON_SETTINGS = JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).indent(true).build();
   /**
    * The codec reads "Path" as a string and turns it into a Path; the instance it starts from
    * comes from the no-argument constructor and so already points at the Default provider's
    * folder.
    */
   public static final BuilderCodec<DiskUniverseResourceStorageProvider> CODEC = BuilderCodec.builder(
         DiskUniverseResourceStorageProvider.class, DiskUniverseResourceStorageProvider::new
      )
      .append(new KeyedCodec<>("Path", Codec.STRING), (o, v) -> o.path = Path.of(v), o -> o.path.toString())
      .documentation("The folder the resource files are kept in.")
      .add()
      .build();
   @Nonnull
   private Path path;

   /**
    * The factory the codec uses, before any "Path" value is applied.
    */
   protected DiskUniverseResourceStorageProvider() {
      this(DefaultUniverseResourceStorageProvider.DEFAULT_PATH);
   }

   public DiskUniverseResourceStorageProvider(@Nonnull Path path) {
      this.path = path;
   }

   @Nonnull
   public Path getPath() {
      return this.path;
   }

   @Nullable
   @Override
   public <T> T load(@Nonnull UniverseResourceType<T> type) throws IOException {
      // A type with id "abc" is read from abc.json in this folder; no file means nothing stored,
      // not an error.
      Path file = this.path.resolve(type.id() + ".json");
      if (!Files.exists(file)) {
         return null;
      }

      try (RawJsonReader reader = RawJsonReader.fromJsonString(Files.readString(file))) {
         ExtraInfo extraInfo = new ExtraInfo();
         T resource = type.codec().decodeJson(reader, extraInfo);
         // Validation results are logged or thrown after decoding, so a resource that decodes but
         // fails validation can still fail the load.
         extraInfo.getValidationResults().logOrThrowValidatorExceptions(LOGGER);
         return resource;
      }
   }

   @Override
   public synchronized <T> void save(@Nonnull UniverseResourceType<T> type, @Nonnull T resource) throws IOException {
      Files.createDirectories(this.path);
      Path file = this.path.resolve(type.id() + ".json");
      Path temp = this.path.resolve(type.id() + ".json.tmp");
      // asDocument requires the codec to encode to a BSON document; the text is written in UTF-8
      // and, unlike the world config, without a trailing newline.
      Files.writeString(temp, type.codec().encode(resource, new ExtraInfo()).asDocument().toJson(JSON_SETTINGS));
      Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
   }
}
