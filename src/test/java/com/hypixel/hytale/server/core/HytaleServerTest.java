package com.hypixel.hytale.server.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
      assertSame(server, HytaleServer.get());
      // Any free port, so a server running beside the tests does not clash.
      Options.parse("--bind", "0");
      server.start();
      ScheduledFuture<?> pending = server.getTaskRegistry().schedule(() -> {}, 1L, TimeUnit.HOURS);

      server.runConsole(new ByteArrayInputStream("unknown words\nstop\n".getBytes(StandardCharsets.UTF_8)));
      assertFalse(server.isShuttingDown());

      server.getConfig().getWorkPoolConfig().setMaxThreads(2);
      server.shutdown(ShutdownReason.SHUTDOWN);
      assertTrue(Files.readString(configPath).replaceAll("\\s", "").contains("\"MaxThreads\":2"), Files.readString(configPath));
      assertTrue(server.isShuttingDown());
      assertTrue(pending.isCancelled());
      assertThrows(RejectedExecutionException.class, () -> server.getTaskRegistry().schedule(() -> {}, 1L, TimeUnit.SECONDS));
   }
}
