/*
 * Holds an asset pack's key, its root folder and its optional manifest as fixed values given at
 * construction. toString shows the key and the root, not the manifest.
 */
package com.hypixel.hytale.assetstore;

import java.nio.file.Path;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An asset pack: a folder whose {@code Server} folder holds asset files, known by its key, with the manifest read
 * from its {@code manifest.json} if it has one.
 */
public class AssetPack {
   @Nonnull
   private final String key;
   @Nonnull
   private final Path root;
   @Nullable
   private final AssetPackManifest manifest;

   /**
    * Stores the arguments as given; nothing here checks that the root exists or holds a Server
    * folder.
    */
   public AssetPack(@Nonnull String key, @Nonnull Path root, @Nullable AssetPackManifest manifest) {
      this.key = key;
      this.root = root;
      this.manifest = manifest;
   }

   @Nonnull
   public String getKey() {
      return this.key;
   }

   @Nonnull
   public Path getRoot() {
      return this.root;
   }

   @Nullable
   public AssetPackManifest getManifest() {
      return this.manifest;
   }

   @Nonnull
   @Override
   public String toString() {
      return "AssetPack{" + this.key + ", " + this.root + "}";
   }
}
