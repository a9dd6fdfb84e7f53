package com.hypixel.hytale.server.core.update;

import com.hypixel.hytale.common.util.SystemUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The launch scripts, bundled as resources at update/&lt;file&gt;, and recognition of installed copies.
 *
 */
public enum LauncherScript {
   START_SH("start.sh", Set.of(
         "7f54dfab7af8fd2b1f329de1b70a7f812de716f643ccf17aa253c22923e9a3cf",
         "f342c2d96748d3efdce3a62bc38de7f73aec5fa58777f02074b7aa54d927f9c9")),
   START_BAT("start.bat", Set.of(
         "e078187a11a10b390d2205295adbc8e6524b052cfcfa3ece8a186faa196f2339",
         "ba69f593c29f48f0bc85cead15dad7d1b3b3a4b9f7a5ee2f6ffd01c4eadb4e7b"));

   /** The launcher's version marker line. */
   private static final Pattern VERSION_LINE = Pattern.compile("^(?:#|rem) hytale-launcher-version: \\d+", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

   /** The largest script size that is worth hashing, so an arbitrary file is never read whole. */
   private static final long MAX_SCRIPT_SIZE = 64 * 1024;
   @Nonnull
   private final String fileName;
   /** The content hashes (with carriage returns dropped) of every accepted unversioned copy. */
   @Nonnull
   private final Set<String> unversionedHashes;

   LauncherScript(@Nonnull String fileName, @Nonnull Set<String> unversionedHashes) {
      this.fileName = fileName;
      this.unversionedHashes = unversionedHashes;
   }

   @Nonnull
   public String getFileName() {
      return this.fileName;
   }

   /**
    * Returns whether this server was started by the launcher's launch script installed in the parent directory.
    */
   static boolean isRunningThisServer() {
      boolean windows = SystemUtil.TYPE == SystemUtil.SystemType.WINDOWS;
      // The install directory is taken as the parent of the working directory, so the server must
      // be started from a subdirectory of it.
      Path installDir = Path.of("..").toAbsolutePath().normalize();
      try {
         // An installed script that cannot be read counts as not started by the launcher.
         if ((windows ? START_BAT : START_SH).getState(installDir) != LauncherScript.State.LAUNCHER) {
            return false;
         }
      } catch (IOException e) {
         return false;
      }
      // A parent that is gone or hides its command or arguments yields empty values, which make
      // the check below fail instead of throwing.
      Optional<ProcessHandle.Info> parent = ProcessHandle.current().parent().map(ProcessHandle::info);
      return isLauncherProcess(
            windows,
            parent.flatMap(ProcessHandle.Info::command).orElse(""),
            parent.flatMap(ProcessHandle.Info::arguments).orElse(new String[0]),
            System.getenv("SCRIPT_DIR"),
            installDir);
   }

   /**
    * Returns whether the given parent process looks like the launch script run from the install directory. On Windows the parent must be cmd.exe with SCRIPT_DIR naming the install directory; elsewhere SCRIPT_DIR, if set, must name the install directory and one of the parent's arguments must refer to start.sh there.
    */
   static boolean isLauncherProcess(boolean windows, @Nonnull String parentCommand, @Nonnull String[] parentArguments, @Nullable String scriptDir,
         @Nonnull Path installDir) {
      if (windows) {
         if (scriptDir == null) {
            return false;
         }
         try {
            Path parentName = Path.of(parentCommand).getFileName();
            return parentName != null && parentName.toString().equalsIgnoreCase("cmd.exe") && isSameDirectory(scriptDir, installDir);
         } catch (InvalidPathException e) {
            return false;
         }
      }
      // Off Windows SCRIPT_DIR is optional, but if set it must name the install directory; a match
      // then lets a bare relative argument count.
      if (scriptDir != null && !isSameDirectory(scriptDir, installDir)) {
         return false;
      }
      Path startSh = installDir.resolve(START_SH.fileName);
      for (String argument : parentArguments) {
         if (pointsAt(argument, startSh, scriptDir != null)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Returns whether the given program argument refers to the given script: an absolute path to the same file, any relative path with the script's name if the script directory matched, or otherwise a relative path the script's path ends with.
    */
   private static boolean pointsAt(@Nonnull String argument, @Nonnull Path script, boolean scriptDirMatches) {
      try {
         // Normalizing first turns "./start.sh" into "start.sh" before its file name is compared.
         Path path = Path.of(argument).normalize();
         if (!script.getFileName().equals(path.getFileName())) {
            return false;
         }
         if (path.isAbsolute()) {
            return Files.isSameFile(path, script);
         }
         // The parent's working directory is unknown, so an unconfirmed relative path only counts
         // as a suffix: "hytale/start.sh" matches "/opt/hytale/start.sh", while "../start.sh"
         // never does.
         return scriptDirMatches || (!path.startsWith("..") && script.endsWith(path));
      } catch (InvalidPathException | IOException e) {
         return false;
      }
   }

   /**
    * Returns whether the given directory path names the same file as the install directory; invalid or inaccessible paths do not match.
    */
   private static boolean isSameDirectory(@Nonnull String directory, @Nonnull Path installDir) {
      try {
         return Files.isSameFile(Path.of(directory), installDir);
      } catch (InvalidPathException | IOException e) {
         return false;
      }
   }

   /**
    * Returns whether the script in the given directory is missing, a launcher copy or some other file.
    */
   @Nonnull
   public LauncherScript.State getState(@Nonnull Path directory) throws IOException {
      Path file = directory.resolve(this.fileName);
      if (!Files.exists(file)) {
         return LauncherScript.State.MISSING;
      }
      // Directories and files over 64 KiB are rejected without being read.
      if (!Files.isRegularFile(file) || Files.size(file) > MAX_SCRIPT_SIZE) {
         return LauncherScript.State.OTHER;
      }
      byte[] installed = Files.readAllBytes(file);
      /*
       * A copy is the launcher's if it carries the version marker line or, unversioned, hashes (carriage returns dropped) to one of the accepted copies; anything else is "OTHER".
       */
      boolean launcherCopy = VERSION_LINE.matcher(new String(installed, StandardCharsets.ISO_8859_1)).find()
            || this.unversionedHashes.contains(sha256(installed));
      return launcherCopy ? LauncherScript.State.LAUNCHER : LauncherScript.State.OTHER;
   }

   /**
    * Returns the SHA-256 of the bytes with carriage returns dropped, so a launcher copy checked out with Windows line endings hashes the same as the Unix original.
    */
   @Nonnull
   private static String sha256(@Nonnull byte[] content) {
      try {
         MessageDigest digest = MessageDigest.getInstance("SHA-256");
         for (byte b : content) {
            // Every carriage return is dropped, not only those before a line feed.
            if (b != '\r') {
               digest.update(b);
            }
         }
         return HexFormat.of().formatHex(digest.digest());
      } catch (NoSuchAlgorithmException e) {
         // Every Java platform must provide SHA-256, so this should not happen.
         throw new IllegalStateException(e);
      }
   }

   public void install(@Nonnull Path directory) throws IOException {
      this.installTo(directory.resolve(this.fileName));
   }

   /**
    * Copies the bundled script over the given file through a temporary sibling and adds execute permission where the file is readable.
    */
   public void installTo(@Nonnull Path file) throws IOException {
      // The temporary copy sits in the same directory so the move can be atomic; an older leftover
      // with this name is overwritten.
      Path temp = file.resolveSibling(file.getFileName() + ".tmp");
      try {
         try (InputStream in = this.openEmbedded()) {
            Files.copy(in, temp, StandardCopyOption.REPLACE_EXISTING);
         }
         // Permissions are set on the temporary copy so the script appears at its final path
         // already executable.
         this.addExecuteWhereReadable(temp);
         try {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
         } catch (AtomicMoveNotSupportedException e) {
            // Falls back to a plain replace where the file system cannot move atomically.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
         }
      } finally {
         // After a successful move the temporary file no longer exists; after a failure this
         // removes the partial copy.
         Files.deleteIfExists(temp);
      }
   }

   /**
    * Adds execute permission to the installed script where it is readable.
    */
   public void ensureExecutable(@Nonnull Path directory) throws IOException {
      this.addExecuteWhereReadable(directory.resolve(this.fileName));
   }

   /**
    * For start.sh on a POSIX file system, adds execute permission for each of owner, group and others that can read the file.
    */
   private void addExecuteWhereReadable(@Nonnull Path file) throws IOException {
      PosixFileAttributeView view = Files.getFileAttributeView(file, PosixFileAttributeView.class);
      // Only start.sh needs the execute bit; the view is null on file systems without POSIX
      // permissions.
      if (this != START_SH || view == null) {
         return;
      }
      Set<PosixFilePermission> current = view.readAttributes().permissions();
      // A separate set keeps the current permissions intact for the comparison below.
      EnumSet<PosixFilePermission> updated = EnumSet.noneOf(PosixFilePermission.class);
      updated.addAll(current);
      if (current.contains(PosixFilePermission.OWNER_READ)) {
         updated.add(PosixFilePermission.OWNER_EXECUTE);
      }
      if (current.contains(PosixFilePermission.GROUP_READ)) {
         updated.add(PosixFilePermission.GROUP_EXECUTE);
      }
      if (current.contains(PosixFilePermission.OTHERS_READ)) {
         updated.add(PosixFilePermission.OTHERS_EXECUTE);
      }
      // For example rw-r----- becomes rwxr-x---; permissions are written only when they change.
      if (!updated.equals(current)) {
         view.setPermissions(updated);
      }
   }

   @Nonnull
   private InputStream openEmbedded() throws IOException {
      String resourcePath = "update/" + this.fileName;
      // The path is relative to the class loader root, so it has no leading slash.
      InputStream in = LauncherScript.class.getClassLoader().getResourceAsStream(resourcePath);
      if (in == null) {
         throw new IOException("Resource not found in JAR: " + resourcePath);
      }
      // The caller must close the returned stream.
      return in;
   }

   public static enum State {
      MISSING,
      LAUNCHER,
      OTHER;

      private State() {
      }
   }
}
