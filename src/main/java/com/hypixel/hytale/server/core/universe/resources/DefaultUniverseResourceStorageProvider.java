/*
 * Stores universe resources through one shared Disk provider rooted at the resources folder under
 * the universe path. Its codec has no fields, so every instance decoded from the server config
 * forwards to that same DEFAULT object.
 */
package com.hypixel.hytale.server.core.universe.resources;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.server.core.Constants;

import java.io.IOException;
import java.nio.file.Path;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The provider used when the server config names none: the files of {@link #DEFAULT}, under the universe folder.
 */
public class DefaultUniverseResourceStorageProvider implements IUniverseResourceStorageProvider {
   public static final String ID = "Default";
   public static final Path DEFAULT_PATH = Constants.UNIVERSE_PATH.resolve("resources");
   /**
    * Because every Default provider forwards to this one instance, its synchronized save also
    * orders the writes of all of them.
    */
   public static final DiskUniverseResourceStorageProvider DEFAULT = new DiskUniverseResourceStorageProvider(DEFAULT_PATH);
   public static final BuilderCodec<DefaultUniverseResourceStorageProvider> CODEC = BuilderCodec.builder(
         DefaultUniverseResourceStorageProvider.class, DefaultUniverseResourceStorageProvider::new
      )
      .build();

   @Nullable
   @Override
   public <T> T load(@Nonnull UniverseResourceType<T> type) throws IOException {
      return DEFAULT.load(type);
   }

   @Override
   public <T> void save(@Nonnull UniverseResourceType<T> type, @Nonnull T resource) throws IOException {
      DEFAULT.save(type, resource);
   }
}
