/*
 * Stops server startup when the working directory lies inside a launcher install. check takes the
 * absolute, normalized working directory and asks blockMessage for a refusal text, prints any text
 * to stderr and exits with the install-directory exit code. blockMessage lets startup go on for
 * the allow flag, singleplayer, or bare mode without bootstrap. Otherwise it resolves symlinks and
 * walks up the directory tree looking for the install marker.
 */
package com.hypixel.hytale.startup;

import com.hypixel.hytale.server.core.Options;
import com.hypixel.hytale.server.core.ShutdownReason;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import joptsimple.OptionSet;

public final class InstallDirGuard {
   private static final String LAUNCHER_INDEX_FILE = "env.dat";

   private InstallDirGuard() {
   }

   public static void check(@Nonnull OptionSet options) {
      Path workingDir = Path.of("").toAbsolutePath().normalize();
      // A null result means startup may continue.
      String block = blockMessage(options, workingDir);
      if (block == null) {
         return;
      }
      System.err.print(block);
      // The process ends here, so nothing after check runs when the directory is refused.
      System.exit(ShutdownReason.INVALID_INSTALL_DIR.getExitCode());
   }

   @Nullable
   static String blockMessage(@Nonnull OptionSet options, @Nonnull Path workingDir) {
      if (options.has(Options.ALLOW_INSTALL_DIR)) {
         return null;
      } else if (options.has(Options.SINGLEPLAYER)) {
         return null;
      } else if (options.has(Options.BARE) && !options.has(Options.BOOTSTRAP)) {
         return null;
      } else {
         // The walk uses the real path so a symlink into the install tree is caught, while the
         // message shows the working directory as given.
         Path installDir = findInstallDir(resolveReal(workingDir));
         return installDir == null ? null : workingDirMessage(workingDir, installDir);
      }
   }

   // Walks up from start looking for a directory inside an "install" folder that holds the launcher index file.
   @Nullable
   static Path findInstallDir(@Nonnull Path start) {
      Path dir = start;

      while (dir != null) {
         Path parent = dir.getParent();
         if (parent != null) {
            Path parentName = parent.getFileName();
            // For example, starting at /a/install/game/worlds: worlds is skipped because its
            // parent is game, then game matches if /a/install/game/env.dat is a regular file. The
            // folder name is compared without case.
            if (parentName != null && parentName.toString().equalsIgnoreCase("install") && Files.isRegularFile(dir.resolve("env.dat"))) {
               return dir;
            }
         }

         dir = parent;
      }

      return null;
   }

   @Nonnull
   private static String workingDirMessage(@Nonnull Path workingDir, @Nonnull Path installDir) {
      // The last placeholder is filled with the first name of the allow option, so the advice
      // stays correct if that option is renamed.
      return "\n===============================================================================================\n                      The server will not boot inside the install path\n===============================================================================================\n Working directory  : %s\n Launcher install   : %s\n\n The launcher expects this directory to contain only launcher-managed files.\n The server creates worlds, configuration, mods, logs and dumps here.\n These extra files can cause launcher validation or updates to fail.\n\n Copy HytaleServer.jar to a directory outside the install path.\n Run the copied JAR with --bootstrap in that directory.\n You can instead use --assets to read the packaged Assets.zip.\n\n To boot here anyway, add --%s. You then accept the risk of launcher errors and data loss.\n===============================================================================================\n"
         .formatted(workingDir, installDir, Options.ALLOW_INSTALL_DIR.options().getFirst());
   }

   @Nonnull
   private static Path resolveReal(@Nonnull Path path) {
      try {
         return path.toRealPath();
      } catch (IOException e) {
         // If the path cannot be resolved, for example because it no longer exists, the unresolved
         // path is searched instead.
         return path;
      }
   }
}
