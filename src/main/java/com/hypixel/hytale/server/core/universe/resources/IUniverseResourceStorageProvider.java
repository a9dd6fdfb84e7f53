/*
 * Defines where universe resources are stored: a load that comes back null when nothing is stored,
 * and a save. The server config picks the implementation through CODEC, which maps the "Type"
 * value to the Default or the Disk provider. UniverseResources is the caller of both methods.
 */
package com.hypixel.hytale.server.core.universe.resources;

import com.hypixel.hytale.codec.lookup.CodecMapCodec;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Where the universe resources are stored, chosen in the server config by its "Type".
 */
public interface IUniverseResourceStorageProvider {
   /**
    * Only the ids registered here decode to a provider; each entry links an id to its class and to
    * the codec that reads its settings.
    */
   CodecMapCodec<IUniverseResourceStorageProvider> CODEC = new CodecMapCodec<IUniverseResourceStorageProvider>("Type")
      .register(DefaultUniverseResourceStorageProvider.ID, DefaultUniverseResourceStorageProvider.class, DefaultUniverseResourceStorageProvider.CODEC)
      .register(DiskUniverseResourceStorageProvider.ID, DiskUniverseResourceStorageProvider.class, DiskUniverseResourceStorageProvider.CODEC);

   /**
    * The stored resource, or null when none is stored.
    */
   @Nullable
   <T> T load(@Nonnull UniverseResourceType<T> type) throws IOException;

   <T> void save(@Nonnull UniverseResourceType<T> type, @Nonnull T resource) throws IOException;
}
