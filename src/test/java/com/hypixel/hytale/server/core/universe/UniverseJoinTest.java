/*
 * Starts a server from a config file in a temp directory, sets up the plugin modules, starts a
 * universe with a "default" world, and joins a player whose PacketHandler appends every packet to
 * a list. It checks that the join fires exactly one connect event and that the player shows up
 * both in the universe and in the world. It then runs a command registered by the test and polls
 * the packet list for its reply. Finally it rewrites the config to require a join permission,
 * builds a new server from that file, and expects a second join to fail with an
 * IllegalStateException.
 */
package com.hypixel.hytale.server.core.universe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.builtin.model.ModelPlugin;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.packets.interface_.ServerMessage;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.event.events.player.PlayerConnectEvent;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.modules.LegacyModule;
import com.hypixel.hytale.server.core.modules.accesscontrol.AccessControlModule;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.migrations.MigrationModule;
import com.hypixel.hytale.server.core.modules.time.TimeModule;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The join path puts a player entity into the default world, and the player's commands run on the world's thread.
 */
class UniverseJoinTest {
   /**
    * JUnit gives each test its own directory, which holds both the config file and the universe's
    * files.
    */
   @TempDir
   Path dir;
   private final PluginManager plugins = new PluginManager();
   private Universe universe;

   /**
    * The universe is shut down before the plugins. The null check covers a test that failed before
    * the universe was assigned.
    */
   @AfterEach
   void stop() {
      if (this.universe != null) {
         this.universe.shutdown();
      }
      this.plugins.shutdown();
   }

   @Test
   void joinedPlayerRunsPlayerCommandsInItsWorld() throws Exception {
      Path config = this.dir.resolve("config.json");
      // The server built from this file owns the event bus and command manager used below.
      HytaleServer server = new HytaleServer(config);
      this.plugins.setup(List.of(
         LegacyModule.class, MigrationModule.class, BlockModule.class, EntityModule.class, TimeModule.class, PermissionsModule.class, AccessControlModule.class,
         ModelPlugin.class
      ));
      this.plugins.start();
      this.universe = new Universe(this.dir.resolve("universe"));
      // start returns a future for the world; the test waits at most 10 seconds for it.
      World world = this.universe.start("default").get(10L, TimeUnit.SECONDS);
      // Copy-on-write lists, because events and packets can be added from other threads while the
      // test thread reads them.
      List<PlayerRef> connected = new CopyOnWriteArrayList<>();
      // Registered before the join so the connect event is not missed.
      server.getEventBus().register(PlayerConnectEvent.class, event -> connected.add(event.getPlayerRef()));
      server.getCommandManager().registerCommand(new WhereCommand());

      List<Packet> sent = new CopyOnWriteArrayList<>();
      UUID uuid = UUID.randomUUID();
      PlayerRef player = this.universe.joinPlayer(uuid, "Tester", new PacketHandler(sent::add)).get(10L, TimeUnit.SECONDS);
      // Exactly one connect event, carrying the same PlayerRef that the join future returned.
      assertEquals(List.of(player), connected);
      assertSame(player, this.universe.getPlayers().iterator().next());
      assertTrue(world.getPlayerRefs().contains(player));

      // The command runs on the world's thread, not here, so the loop polls every 10 ms until a
      // ServerMessage appears or 10 seconds pass. If none arrives, orElseThrow fails the test.
      server.getCommandManager().handleCommand(player, "where");
      long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10L);
      while (sent.stream().noneMatch(ServerMessage.class::isInstance) && System.nanoTime() < deadline) {
         Thread.sleep(10L);
      }
      ServerMessage answer = (ServerMessage) sent.stream().filter(ServerMessage.class::isInstance).findFirst().orElseThrow();
      // WhereCommand sends the world name, a space, then the username, so the default world and
      // the player "Tester" give "default Tester".
      assertEquals("default Tester", answer.message.rawText);

      // With the join permission required, a player without it is refused.
      Files.writeString(config, "{\"RequireJoinPermission\": true}");
      // Only the constructor's effect is wanted; the refusal that follows shows the rewritten
      // setting applies to joins on the running universe.
      new HytaleServer(config);
      // join() wraps the failure in a CompletionException, so the real reason is read from its
      // cause.
      CompletionException refused = assertThrows(
         CompletionException.class, () -> this.universe.joinPlayer(UUID.randomUUID(), "Stranger", new PacketHandler(sent::add)).join()
      );
      assertTrue(refused.getCause() instanceof IllegalStateException, refused.toString());
   }

   /** Answers with the world it ran in and the player's name, from the world's thread. */
   private static class WhereCommand extends AbstractPlayerCommand {
      /**
       * Registered under the name "where" with the description key as given.
       */
      WhereCommand() {
         super("where", "test.where.desc");
      }

      @Override
      protected void execute(
         @Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world
      ) {
         // A failed assertion here throws on the world's thread, not the test's. No message is
         // then sent, and the test fails at orElseThrow after the polling deadline.
         assertTrue(world.isInThread());
         // The player's entity is found by its UUID.
         assertSame(ref, store.getExternalData().getRefFromUUID(playerRef.getUuid()));
         context.sendMessage(Message.raw(world.getName() + " " + playerRef.getUsername()));
      }
   }
}
