/*
 * Drives the server's lifecycle: construction writes the config and registers the instance, start
 * and the console loop run until a stop line, and shutdown cancels scheduled tasks, refuses new
 * ones and saves pending config changes. A second test starts the real entry point in a child
 * process against a chunk store that can't be opened, then reads the crash reason and the exit
 * code from its output.
 */
package com.hypixel.hytale.server.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.Main;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HytaleServerTest {
   @TempDir
   Path dir;

   @Test
   void consoleRunsUntilStopAndShutdownCancelsTasksAndSavesTheConfig() throws Exception {
      Path configPath = this.dir.resolve("config.json");
      HytaleServer server = new HytaleServer(configPath);
      assertTrue(Files.readString(configPath).contains("\"WorkPool\""));
      // The constructor registers the new server as the one that get returns.
      assertSame(server, HytaleServer.get());
      // Any free port, so a server running beside the tests does not clash.
      Options.parse("--bind", "0");
      server.start();
      // A task an hour out is still pending at shutdown, so its cancellation can be checked.
      ScheduledFuture<?> pending = server.getTaskRegistry().schedule(() -> {}, 1L, TimeUnit.HOURS);

      // The unknown line does not end the loop; the stop line does, and the call returns.
      server.runConsole(new ByteArrayInputStream("unknown words\nstop\n".getBytes(StandardCharsets.UTF_8)));
      // Reading stop only ends the console loop; shutting down stays a separate step.
      assertFalse(server.isShuttingDown());

      server.getConfig().getWorkPoolConfig().setMaxThreads(2);
      server.shutdown(ShutdownReason.SHUTDOWN);
      // Whitespace is stripped so the check holds however the file is indented; the file's text is
      // the failure message.
      assertTrue(Files.readString(configPath).replaceAll("\\s", "").contains("\"MaxThreads\":2"), Files.readString(configPath));
      assertTrue(server.isShuttingDown());
      assertTrue(pending.isCancelled());
      assertThrows(RejectedExecutionException.class, () -> server.getTaskRegistry().schedule(() -> {}, 1L, TimeUnit.SECONDS));
   }

   @Test
   void aWorldWhoseStorageCannotBeOpenedStopsTheServerWithACrashAndItsReason() throws Exception {
      // The world's db directory sits under the child's working directory, which is set to this
      // temp directory below.
      Path db = Files.createDirectories(this.dir.resolve("universe/worlds/default/db"));
      // CURRENT names a manifest whose content the storage can't open, which makes the world fail
      // to start.
      Files.writeString(db.resolve("CURRENT"), "MANIFEST-000001\n");
      Files.write(db.resolve("MANIFEST-000001"), new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9});
      Path output = this.dir.resolve("output.txt");
      // A process of its own, since the shutdown ends the process with the reason's exit code.
      Process process = new ProcessBuilder(
            Path.of(System.getProperty("java.home"), "bin", "java").toString(), "--enable-native-access=ALL-UNNAMED", "-cp",
            System.getProperty("java.class.path"), Main.class.getName(), "--bind", "0"
         )
         .directory(this.dir.toFile())
         .redirectErrorStream(true)
         .redirectOutput(output.toFile())
         .start();

      // Fails rather than hangs if the child never exits.
      assertTrue(process.waitFor(60L, TimeUnit.SECONDS));
      String log = Files.readString(output);
      // Exit code 1 matches the CRASH(1) in the logged reason.
      assertEquals(1, process.exitValue(), log);
      assertTrue(log.contains("Shutting down: CRASH(1) - Failed to start world default: its chunk storage can't be opened"), log);
      assertTrue(log.contains("start with --recovery-mode"), log);
   }
}
