/*
 * Starts a small server for tests. It writes a config that points universe resources at a folder,
 * sets up and starts the plugins, starts the default world and joins one player. Helpers run code
 * on the world's thread with a ten-second bound and poll for conditions. close shuts the universe
 * down before the plugins, the reverse of start-up.
 */
package com.hypixel.hytale.builtin;

import com.hypixel.hytale.builtin.model.ModelPlugin;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.modules.LegacyModule;
import com.hypixel.hytale.server.core.modules.accesscontrol.AccessControlModule;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.migrations.MigrationModule;
import com.hypixel.hytale.server.core.modules.time.TimeModule;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.worldgen.TestWorldGen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Test fixture: the core modules plus the given plugins, a universe in a temporary folder (its resources stored under
 * {@code resources/}), the default world, and one joined player whose packets are collected.
 */
public class BuiltinTestServer implements AutoCloseable {
   /**
    * Filled by the player's packet handler as the server sends and read by the test threads; a
    * copy-on-write list lets them iterate while packets arrive.
    */
   public final List<Packet> sent = new CopyOnWriteArrayList<>();
   public final Path resources;
   public final World world;
   public final PlayerRef player;
   private final PluginManager plugins = new PluginManager();
   private final Universe universe;

   @SafeVarargs
   public BuiltinTestServer(@Nonnull Path dir, Class<? extends JavaPlugin>... extra) throws Exception {
      this(dir, null, extra);
   }

   /** The same, with the asset pack folder (if not null) loaded between the plugins' set-up and start, as the server does. */
   @SafeVarargs
   public BuiltinTestServer(@Nonnull Path dir, @Nullable Path assets, Class<? extends JavaPlugin>... extra) throws Exception {
      this.resources = dir.resolve("resources");
      Path config = dir.resolve("config.json");
      // Backslashes are doubled so a Windows path stays a valid JSON string; for example, C:\tmp
      // becomes C:\\tmp.
      Files.writeString(config, "{\"UniverseResourceStorage\": {\"Type\": \"Disk\", \"Path\": \"" + this.resources.toString().replace("\\", "\\\\") + "\"}}");
      // Only the construction matters here; the server object is not kept.
      new HytaleServer(config);
      // Copied into an ArrayList because List.of is immutable and the extra plugins are appended
      // after the core ones.
      List<Class<? extends JavaPlugin>> list = new ArrayList<>(List.of(
         LegacyModule.class, MigrationModule.class, BlockModule.class, EntityModule.class, TimeModule.class, PermissionsModule.class, AccessControlModule.class,
         ModelPlugin.class
      ));
      list.addAll(List.of(extra));
      this.plugins.setup(list);
      if (assets != null) {
         AssetModule.get().loadAssetPack(assets);
      }
      this.plugins.start();
      this.universe = new Universe(dir.resolve("universe"));
      // Each future is awaited for at most ten seconds, so a hung start fails with a
      // TimeoutException instead of blocking the test.
      this.world = this.universe.start("default").get(10L, TimeUnit.SECONDS);
      // Every packet sent to the player is appended to sent by this handler.
      this.player = this.universe.joinPlayer(UUID.randomUUID(), "Tester", new PacketHandler(this.sent::add)).get(10L, TimeUnit.SECONDS);
   }

   /**
    * Generates a stone block (id 1) at y 10 of every column and returns the ticking section holding (x, y, z); blocks
    * beyond x 256 are out of the player's view.
    */
   public Ref<ChunkStore> section(int x, int y, int z) throws Exception {
      this.world.getChunkStore().setGenerator(TestWorldGen.stoneAt(0, 10, 0));
      return this.world.getChunkStore().getChunkSectionReferenceAtBlockAsync(x, y, z, 4).get(10L, TimeUnit.SECONDS);
   }

   /** Runs the action on the world's thread and returns its result. */
   public <T> T onWorld(@Nonnull Supplier<T> action) throws Exception {
      // The world serves as the executor, so the supplier runs on its thread; an exception thrown
      // inside it arrives wrapped in an ExecutionException.
      return CompletableFuture.supplyAsync(action, this.world).get(10L, TimeUnit.SECONDS);
   }

   /**
    * Polls every 10 ms for up to ten seconds and returns quietly on timeout, so callers must
    * assert the condition again afterwards.
    */
   public static void await(@Nonnull BooleanSupplier condition) throws InterruptedException {
      long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10L);
      while (!condition.getAsBoolean() && System.nanoTime() < deadline) {
         Thread.sleep(10L);
      }
   }

   @Override
   public void close() {
      this.universe.shutdown();
      this.plugins.shutdown();
   }
}
