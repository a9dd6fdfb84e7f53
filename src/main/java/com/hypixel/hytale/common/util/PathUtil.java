/*
 * Checks whether paths stay inside a folder. The helpers normalize both sides and then compare
 * them element by element with Path.startsWith, so ".." segments are resolved before the test.
 */
package com.hypixel.hytale.common.util;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Path checks that guard against escaping a folder. Paths are compared absolute and normalized.
 */
public final class PathUtil {
   private PathUtil() {
   }

   /**
    * True when child lies strictly inside parent.
    */
   public static boolean isChildOf(@Nonnull Path parent, @Nonnull Path child) {
      Path p = normalize(parent);
      Path c = normalize(child);
      // startsWith compares whole name elements, so /data/worlds2 is not inside /data/worlds. The
      // equals check keeps a folder from counting as its own child.
      return c.startsWith(p) && !c.equals(p);
   }

   /**
    * True when the path is the working folder of the server or lies inside it.
    */
   public static boolean isInTrustedRoot(@Nonnull Path path) {
      // The empty path resolves to the working folder, so the folder itself also passes.
      return normalize(path).startsWith(normalize(Path.of("")));
   }

   /**
    * dir resolved with the relative path, or null when the result would leave dir (an absolute
    * path or one that climbs out with "..") or the text is no valid path.
    */
   @Nullable
   public static Path resolvePathWithinDir(@Nonnull Path dir, @Nonnull String relative) {
      // The dir is only normalized, not made absolute, so a relative dir gives a relative result.
      // The containment test still works because both sides share the same form.
      Path base = dir.normalize();
      Path resolved;
      try {
         resolved = base.resolve(relative).normalize();
      } catch (InvalidPathException e) {
         return null;
      }

      // Example: dir "mods" with "a/../b" gives "mods/b". With "../x" it gives "x", which fails
      // startsWith and yields null. "." gives the dir itself, which is also refused.
      return resolved.startsWith(base) && !resolved.equals(base) ? resolved : null;
   }

   /**
    * The path with '/' as separator whatever the platform.
    */
   @Nonnull
   public static String toUnixPathString(@Nonnull Path path) {
      // On Windows the separator is a backslash; on other systems it is already '/' and the
      // replace changes nothing.
      return path.toString().replace(path.getFileSystem().getSeparator(), "/");
   }

   @Nonnull
   private static Path normalize(@Nonnull Path path) {
      return path.toAbsolutePath().normalize();
   }
}
