/*
 * Tests InstallDirGuard, which looks for an install folder above the working folder and blocks the
 * start inside it unless an option allows it. An install folder is a release folder holding a
 * regular file env.dat, and the folder above release must be named install.
 */
package com.hypixel.hytale.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.server.core.Options;
import com.hypixel.hytale.server.core.ShutdownReason;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallDirGuardTest {
   @TempDir
   Path root;

   @Test
   void blocksInsideInstallFolderUnlessAnOptionSkips() throws IOException {
      Path install = Files.createDirectories(this.root.resolve("install/release"));
      Files.writeString(install.resolve("env.dat"), "");
      Path work = Files.createDirectories(install.resolve("Server"));

      // With no options, the guard returns a message, and that message names the option that lifts
      // the block.
      String message = InstallDirGuard.blockMessage(Options.getParser().parse(), work);
      assertNotNull(message);
      assertTrue(message.contains("--allow-install-dir"), message);
      // Starting from Server, the search returns the folder that holds env.dat, compared as real
      // paths.
      assertEquals(install.toRealPath(), InstallDirGuard.findInstallDir(work.toRealPath()));

      // --allow-install-dir, --singleplayer or --bare alone each clear the block.
      assertNull(InstallDirGuard.blockMessage(Options.getParser().parse("--allow-install-dir"), work));
      assertNull(InstallDirGuard.blockMessage(Options.getParser().parse("--singleplayer"), work));
      assertNull(InstallDirGuard.blockMessage(Options.getParser().parse("--bare"), work));
      // BARE skips only without BOOTSTRAP.
      assertNotNull(InstallDirGuard.blockMessage(Options.getParser().parse("--bare", "--bootstrap"), work));
      // The exit code for this reason must be nonzero, so a failed start is visible to the caller.
      assertTrue(ShutdownReason.INVALID_INSTALL_DIR.getExitCode() != 0);
   }

   @Test
   void indexFileMustBeARegularFileUnderInstall() throws IOException {
      Path notInstall = Files.createDirectories(this.root.resolve("other/release"));
      Files.writeString(notInstall.resolve("env.dat"), "");
      // env.dat under other/release does not count, because the folder above release is not
      // install.
      assertNull(InstallDirGuard.findInstallDir(notInstall));

      Path install = Files.createDirectories(this.root.resolve("INSTALL/release/env.dat"));
      // Here env.dat is a directory rather than a regular file, so no install folder is found.
      assertNull(InstallDirGuard.findInstallDir(install.getParent()));
   }
}
