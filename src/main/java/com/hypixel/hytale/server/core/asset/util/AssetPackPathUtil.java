/*
 * Maps between paths inside asset packs and files on disk by going through the pack list that
 * AssetModule returns. visitAssetPaths walks every pack in list order. relativizeAssetPath returns
 * the path relative to the first pack whose root contains it. resolveAssetPath searches from the
 * end of the list so that later packs take precedence. All three read the pack list anew on each
 * call and keep no state of their own.
 */
package com.hypixel.hytale.server.core.asset.util;

import com.hypixel.hytale.assetstore.AssetPack;
import com.hypixel.hytale.server.core.asset.AssetModule;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Finds files of the loaded asset packs by their path inside a pack, for example {@code Server/WorldGen/MaskImages/a.png}.
 * A later pack's file wins over an earlier pack's file at the same path.
 */
public final class AssetPackPathUtil {
   private AssetPackPathUtil() {
   }

   /**
    * Calls the visitor with every file (as a full path) below the folder of each pack, down to {@code maxDepth}
    * folders, whose name ends with the extension ({@code ""} for all).
    */
   public static <C> void visitAssetPaths(
      @Nonnull Path directory, @Nonnull String extension, int maxDepth, @Nonnull C context, @Nonnull BiConsumer<C, Path> visitor
   ) throws IOException {
      // Every pack is visited, so a file present at the same path in two packs reaches the visitor
      // twice, once for each pack.
      for (AssetPack pack : AssetModule.get().getAssetPacks()) {
         Path folder = pack.getRoot().resolve(directory);
         // A pack that lacks the folder is skipped instead of making the walk fail.
         if (Files.isDirectory(folder)) {
            List<Path> files;
            // The walk stream is closed by try-with-resources before any visitor call. maxDepth
            // counts from the folder itself, so 1 covers only its direct entries.
            try (Stream<Path> stream = Files.walk(folder, maxDepth)) {
               // Sorting gives a stable visit order within one pack. Only regular files pass, so
               // folders are never visited.
               files = stream.filter(file -> Files.isRegularFile(file) && file.getFileName().toString().endsWith(extension)).sorted().toList();
            }

            for (Path file : files) {
               visitor.accept(context, file);
            }
         }
      }
   }

   /**
    * The path of the file inside the pack that holds it, or null if it is in no loaded pack.
    */
   @Nullable
   public static Path relativizeAssetPath(@Nonnull Path path) {
      // Normalizing removes . and .. segments so that startsWith compares real segments; for
      // example root/a/../b becomes root/b.
      Path absolute = path.toAbsolutePath().normalize();

      for (AssetPack pack : AssetModule.get().getAssetPacks()) {
         // The first pack in list order whose root is a prefix wins, even if a later pack has a
         // file at the same relative path.
         if (absolute.startsWith(pack.getRoot())) {
            return pack.getRoot().relativize(absolute);
         }
      }

      return null;
   }

   /**
    * The file at the path inside the last pack that has it, or null if no pack has it.
    */
   @Nullable
   public static Path resolveAssetPath(@Nonnull Path path) {
      List<AssetPack> packs = AssetModule.get().getAssetPacks();

      // Walks the list backwards so the last pack wins; with packs [base, mod] that both hold the
      // file, mod's copy is returned.
      for (int i = packs.size() - 1; i >= 0; i--) {
         Path file = packs.get(i).getRoot().resolve(path).normalize();
         // After normalizing, a path whose .. segments climb out of the pack root fails the
         // startsWith test and is not returned. Files.exists accepts folders as well as files.
         if (file.startsWith(packs.get(i).getRoot()) && Files.exists(file)) {
            return file;
         }
      }

      return null;
   }
}
