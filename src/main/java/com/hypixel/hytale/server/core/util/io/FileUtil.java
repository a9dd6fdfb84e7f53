/*
 * Two helpers over java.nio Files: a recursive delete and a move that tries an atomic move first.
 */
package com.hypixel.hytale.server.core.util.io;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

/**
 * File operations the storage needs.
 */
public final class FileUtil {
   private FileUtil() {
   }

   /**
    * Deletes the folder and everything in it; nothing happens when it does not exist.
    */
   public static void deleteDirectory(@Nonnull Path directory) throws IOException {
      if (Files.exists(directory)) {
         try (Stream<Path> paths = Files.walk(directory)) {
            // Reverse order puts children before their parents ("a/b" before "a"), so each folder
            // is already empty when it is deleted. The list is collected before deleting anything.
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
               Files.delete(path);
            }
         }
      }
   }

   /**
    * Moves in one step where the file system allows it, otherwise by a plain move.
    */
   public static void atomicMove(@Nonnull Path source, @Nonnull Path target) throws IOException {
      try {
         Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
      } catch (AtomicMoveNotSupportedException e) {
         Files.move(source, target);
      }
   }
}
