/*
 * Runs the workpool console command through a CommandManager against a fresh server per test, with
 * a sender that records every reply as plain text and holds every permission. The tests check that
 * replies are translated, that the threads and band subcommands change both the live pool and the
 * saved config, that reset restores the defaults, and that out-of-range values are refused with
 * their range and leave everything unchanged.
 */
package com.hypixel.hytale.server.core.command.commands.server;

import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.HytaleServerConfig;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.Options;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.config.WorkPoolConfig;
import com.hypixel.hytale.server.core.work.WorkBand;
import com.hypixel.hytale.server.core.work.WorkPool;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WorkPoolCommandTest {
   @TempDir
   Path dir;
   private HytaleServer server;
   private final CommandManager manager = new CommandManager();
   /**
    * Replies of the current command; run clears it before each command.
    */
   private final List<String> lines = new ArrayList<>();
   /**
    * Grants every permission and group, so replies never depend on access checks.
    */
   private final CommandSender console = new CommandSender() {
      @Override
      public void sendMessage(@Nonnull Message message) {
         WorkPoolCommandTest.this.lines.add(message.toPlainText());
      }

      @Override
      public boolean hasPermission(@Nonnull String permission) {
         return true;
      }

      @Override
      public boolean isInPermissionGroup(@Nonnull String group) {
         return true;
      }
   };

   /**
    * A new server per test gives each one its own pool, scheduler and config file in the temp
    * directory.
    */
   @BeforeEach
   void startServer() throws Exception {
      Options.parse("--assets", "assets");
      this.server = new HytaleServer(this.dir.resolve("config.json"));
      this.manager.registerCommand(new WorkPoolCommand());
   }

   @AfterEach
   void stopServer() {
      // The server is never shut down here, so its threads are stopped directly to keep them from
      // outliving the test.
      this.server.getWorkPool().shutdownNow();
      this.server.getScheduler().shutdownNow();
   }

   @Test
   void summaryIsInWords() {
      this.run("workpool");
      assertTrue(this.lines.getFirst().startsWith("Work pool: "), this.lines.getFirst());
      // No reply may still show a placeholder brace or a raw translation key.
      assertTrue(this.lines.stream().noneMatch(line -> line.contains("{") || line.contains("server.commands")), this.lines.toString());
   }

   @Test
   void threadsAndBandChangeThePoolAndTheSavedConfigAndResetRestoresThem() throws Exception {
      WorkPool pool = this.server.getWorkPool();
      WorkPoolConfig config = this.server.getConfig().getWorkPoolConfig();
      // Captured before any change, to compare against after reset.
      int defaultThreads = pool.getMaxThreads();
      float defaultLowShare = pool.getBandShare(WorkBand.LOW);

      assertEquals(List.of("The work pool now runs at most 2 threads."), this.run("workpool threads 2"));
      assertEquals(List.of("Band LOW now gets 50% of the workers."), this.run("workpool band low 0.5"));
      assertEquals(2, pool.getMaxThreads());
      assertEquals(0.5F, pool.getBandShare(WorkBand.LOW));
      Path file = this.dir.resolve("config.json");
      // The commands marked the config changed, and the reload below shows the values were saved.
      assertTrue(this.server.getConfig().saveIfChanged(file));
      WorkPoolConfig saved = HytaleServerConfig.load(file).getWorkPoolConfig();
      assertEquals(2, saved.getMaxThreads());
      assertEquals(0.5F, saved.getBandShares().getFloat(WorkBand.LOW));

      this.run("workpool reset");
      assertEquals(defaultThreads, pool.getMaxThreads());
      assertEquals(defaultLowShare, pool.getBandShare(WorkBand.LOW));
      assertEquals(defaultThreads, config.getMaxThreads());
      // Reset removes the band override instead of storing the default share.
      assertFalse(config.getBandShares().containsKey(WorkBand.LOW));
   }

   @Test
   void outOfRangeValuesAreRefusedWithTheirRange() {
      int threads = this.server.getWorkPool().getMaxThreads();
      // The upper bound is whatever clampMaxThreads makes of the largest int, so the message
      // follows the pool's own limit.
      assertEquals(List.of("The thread count must be between 1 and " + WorkPool.clampMaxThreads(Integer.MAX_VALUE) + "."), this.run("workpool threads 0"));
      assertEquals(List.of("The share must be between 0.01 and 1.0."), this.run("workpool band high 2"));
      // The refusals left the pool and the saved config untouched.
      assertEquals(threads, this.server.getWorkPool().getMaxThreads());
      assertFalse(this.server.getConfig().getWorkPoolConfig().getBandShares().containsKey(WorkBand.HIGH));
   }

   @Nonnull
   private List<String> run(@Nonnull String line) {
      this.lines.clear();
      this.manager.handleCommand(this.console, line);
      return List.copyOf(this.lines);
   }
}
