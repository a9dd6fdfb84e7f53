/*
 * Tests LauncherScript, which installs the start.sh and start.bat scripts into a folder. It also
 * reports whether a file there is its own copy and decides whether a process was started through
 * it. Each test works in a fresh temporary folder, so install and getState only see files the test
 * wrote. The permission checks and the last test need a POSIX system with /bin/sh, because the
 * last test really runs the installed script with a fake java on the PATH.
 */
package com.hypixel.hytale.server.core.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherScriptTest {
   /**
    * JUnit injects a new empty folder for each test method and deletes it afterwards.
    */
   @TempDir
   Path dir;

   @Test
   void installedScriptsAreRecognisedAndExecutable() throws IOException {
      // Before install nothing is there, so the state is MISSING rather than OTHER.
      assertEquals(LauncherScript.State.MISSING, LauncherScript.START_SH.getState(this.dir));
      LauncherScript.START_SH.install(this.dir);
      LauncherScript.START_BAT.install(this.dir);
      assertEquals(LauncherScript.State.LAUNCHER, LauncherScript.START_SH.getState(this.dir));
      assertEquals(LauncherScript.State.LAUNCHER, LauncherScript.START_BAT.getState(this.dir));
      // Reading POSIX permissions throws on file systems that lack them.
      Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(this.dir.resolve("start.sh"));
      assertTrue(permissions.contains(PosixFilePermission.OWNER_EXECUTE));
      // The test expects install to leave no start.sh.tmp beside the script.
      assertFalse(Files.exists(this.dir.resolve("start.sh.tmp")));

      // Every execute bit is removed first. ensureExecutable must then add execute exactly where
      // read is set, so rw-r----- becomes rwxr-x--- and others still get nothing.
      Files.setPosixFilePermissions(this.dir.resolve("start.sh"), PosixFilePermissions.fromString("rw-r-----"));
      LauncherScript.START_SH.ensureExecutable(this.dir);
      assertEquals("rwxr-x---", PosixFilePermissions.toString(Files.getPosixFilePermissions(this.dir.resolve("start.sh"))));
   }

   @Test
   void otherFilesAreNotLauncherCopies() throws IOException {
      // The file has the script's name but different content, and it counts as OTHER, so the name
      // alone does not make a launcher copy.
      Files.writeString(this.dir.resolve("start.sh"), "#!/bin/sh\necho mine\n");
      assertEquals(LauncherScript.State.OTHER, LauncherScript.START_SH.getState(this.dir));
      // A directory with the script's name is also OTHER, not MISSING.
      Files.createDirectory(this.dir.resolve("start.bat"));
      assertEquals(LauncherScript.State.OTHER, LauncherScript.START_BAT.getState(this.dir));
   }

   @Test
   void launcherProcessNeedsTheScriptInTheInstallFolder() throws IOException {
      LauncherScript.START_SH.install(this.dir);
      Path script = this.dir.resolve("start.sh");
      // An absolute path to the installed script matches even when the working folder is unknown.
      assertTrue(LauncherScript.isLauncherProcess(false, "/bin/sh", new String[]{script.toString()}, null, this.dir));
      // A relative ./start.sh matches when the working folder given is the install folder.
      assertTrue(LauncherScript.isLauncherProcess(false, "/bin/sh", new String[]{"./start.sh"}, this.dir.toString(), this.dir));
      // A relative path with no working folder is expected not to match.
      assertFalse(LauncherScript.isLauncherProcess(false, "/bin/sh", new String[]{"../start.sh"}, null, this.dir));
      // An absolute path still fails when the working folder given lies elsewhere, so both the
      // path and the folder must point at the install folder.
      assertFalse(LauncherScript.isLauncherProcess(false, "/bin/sh", new String[]{script.toString()}, "/nowhere", this.dir));
      // With true and cmd.exe, no script argument is needed and the working folder alone decides.
      // A null folder then gives no match.
      assertTrue(LauncherScript.isLauncherProcess(true, "cmd.exe", new String[0], this.dir.toString(), this.dir));
      assertFalse(LauncherScript.isLauncherProcess(true, "cmd.exe", new String[0], null, this.dir));
   }

   @Test
   void serverStartedByTheShippedScriptIsRecognised() throws Exception {
      LauncherScript.START_SH.install(this.dir);
      Files.createDirectory(this.dir.resolve("Server"));
      // A "java" on the PATH that runs Probe in place of the server jar, as the script's child.
      Path bin = Files.createDirectory(this.dir.resolve("bin"));
      Path java = bin.resolve("java");
      // The fake java ignores the arguments the script passes. It execs this test's JVM with the
      // test class path and runs Probe instead of the server.
      Files.writeString(java, "#!/bin/sh\nexec '" + Path.of(System.getProperty("java.home"), "bin", "java") + "' -cp '"
         + System.getProperty("java.class.path") + "' '" + Probe.class.getName() + "'\n");
      Files.setPosixFilePermissions(java, PosixFilePermissions.fromString("rwxr-xr-x"));
      ProcessBuilder builder = new ProcessBuilder("/bin/sh", this.dir.resolve("start.sh").toString()).redirectErrorStream(true);
      // Putting bin first on PATH makes the script's java command resolve to the fake one.
      builder.environment().put("PATH", bin + ":" + System.getenv("PATH"));
      Process process = builder.start();
      // Standard error is merged into this output, so any stray output from the script would also
      // fail this check. Only Probe's single true may appear.
      assertEquals("true", new String(process.getInputStream().readAllBytes()).trim());
      // The script must also end with exit code 0.
      assertEquals(0, process.waitFor());
   }

   /** Stands in for the server: prints whether it was started by the launch script. */
   public static final class Probe {
      /**
       * This runs in its own JVM under the script, so the check sees that process's real
       * parentage, not the test JVM's.
       */
      public static void main(String[] args) {
         System.out.println(LauncherScript.isRunningThisServer());
      }
   }
}
