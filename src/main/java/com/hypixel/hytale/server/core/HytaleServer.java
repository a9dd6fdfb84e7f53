/*
 * Builds and runs the server process. The constructor loads the config and sizes the thread pools.
 * start then sets up the built-in plugins, loads assets, starts the plugins, opens the network
 * listener and starts the universe's default world, while runConsole feeds console lines to the
 * command manager. Any failure during start goes through shutdownServer, which stops everything in
 * a fixed order, saves the config and exits the process. The one instance sits in a static field
 * for get(), and the shuttingDown flag is shared by the console loop, the task registry's
 * precondition and the shutdown guard.
 */
package com.hypixel.hytale.server.core;

import com.hypixel.hytale.builtin.abilities.AbilitiesPlugin;
import com.hypixel.hytale.builtin.adventure.camera.CameraPlugin;
import com.hypixel.hytale.builtin.adventure.teleporter.TeleporterPlugin;
import com.hypixel.hytale.builtin.adventure.wilderness.WildernessPlugin;
import com.hypixel.hytale.builtin.adventure.worldevents.WorldEventsPlugin;
import com.hypixel.hytale.builtin.audio.AudioPlugin;
import com.hypixel.hytale.builtin.augmentblocks.AugmentBlocksPlugin;
import com.hypixel.hytale.builtin.beds.BedsPlugin;
import com.hypixel.hytale.builtin.buildertools.BuilderToolsPlugin;
import com.hypixel.hytale.builtin.crafting.CraftingPlugin;
import com.hypixel.hytale.builtin.encountermanager.EncounterManagerPlugin;
import com.hypixel.hytale.builtin.fallingblocks.FallingBlocksPlugin;
import com.hypixel.hytale.builtin.gameflags.GameFlagsPlugin;
import com.hypixel.hytale.builtin.instances.InstancesPlugin;
import com.hypixel.hytale.builtin.model.ModelPlugin;
import com.hypixel.hytale.builtin.mounts.MountPlugin;
import com.hypixel.hytale.builtin.teleport.TeleportPlugin;
import com.hypixel.hytale.builtin.triggervolumes.TriggerVolumesPlugin;
import com.hypixel.hytale.builtin.worldgen.WorldGenPlugin;
import com.hypixel.hytale.common.plugin.ModLoadOrderException;
import com.hypixel.hytale.event.EventBus;
import com.hypixel.hytale.function.consumer.BooleanConsumer;
import com.hypixel.hytale.lib.quiche.QuicheListener;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.io.ServerListener;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.asset.LoadAssetEvent;
import com.hypixel.hytale.server.core.command.commands.server.WorkPoolCommand;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.command.system.ConsoleSender;
import com.hypixel.hytale.server.core.config.WorkPoolConfig;
import com.hypixel.hytale.server.core.io.ServerManager;
import com.hypixel.hytale.server.core.io.ice.IceModule;
import com.hypixel.hytale.server.core.modules.LegacyModule;
import com.hypixel.hytale.server.core.modules.accesscontrol.AccessControlModule;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.modules.blockanimation.BlockAnimationModule;
import com.hypixel.hytale.server.core.modules.blockhealth.BlockHealthModule;
import com.hypixel.hytale.server.core.modules.collision.CollisionModule;
import com.hypixel.hytale.server.core.modules.debug.DebugPlugin;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.interaction.InteractionModule;
import com.hypixel.hytale.server.core.modules.migrations.MigrationModule;
import com.hypixel.hytale.server.core.modules.physics.PhysicsModule;
import com.hypixel.hytale.server.core.modules.projectile.ProjectileModule;
import com.hypixel.hytale.server.core.modules.serverplayerlist.ServerPlayerListModule;
import com.hypixel.hytale.server.core.modules.time.TimeModule;
import com.hypixel.hytale.server.core.modules.ui.UIModule;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.task.TaskRegistry;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.work.WorkPool;
import com.hypixel.hytale.server.spawning.SpawningPlugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The server: owns the config, the work pool, the scheduler and its task registry, the event bus, the commands, the plugins and the assets,
 * reads console commands from standard input and shuts everything down with a {@link ShutdownReason}, whose exit code the process ends with.
 */
public class HytaleServer {
   private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
   /** The plugins and modules built into the server; the plugin manager orders them by their dependencies. */
   private static final List<Class<? extends JavaPlugin>> PLUGINS = List.of(
      LegacyModule.class,
      MigrationModule.class,
      BlockModule.class,
      EntityModule.class,
      TimeModule.class,
      PermissionsModule.class,
      AccessControlModule.class,
      InteractionModule.class,
      UIModule.class,
      ServerPlayerListModule.class,
      DebugPlugin.class,
      BlockAnimationModule.class,
      BlockHealthModule.class,
      ProjectileModule.class,
      SpawningPlugin.class,
      WorldGenPlugin.class,
      CollisionModule.class,
      PhysicsModule.class,
      ModelPlugin.class,
      AbilitiesPlugin.class,
      MountPlugin.class,
      BedsPlugin.class,
      BuilderToolsPlugin.class,
      FallingBlocksPlugin.class,
      InstancesPlugin.class,
      GameFlagsPlugin.class,
      CraftingPlugin.class,
      TriggerVolumesPlugin.class,
      AugmentBlocksPlugin.class,
      TeleportPlugin.class,
      TeleporterPlugin.class,
      CameraPlugin.class,
      WorldEventsPlugin.class,
      WildernessPlugin.class,
      AudioPlugin.class,
      EncounterManagerPlugin.class
   );
   /**
    * Volatile so other threads see the server once it is set; get() throws until then.
    */
   @Nullable
   private static volatile HytaleServer instance;
   @Nonnull
   private final Path configPath;
   @Nonnull
   private final HytaleServerConfig config;
   @Nonnull
   private final WorkPool workPool;
   /**
    * The clean-up list handed to the task registry; as a copy-on-write list it can take adds and
    * removes from several threads without an outside lock.
    */
   @Nonnull
   private final List<BooleanConsumer> taskRegistrations = new CopyOnWriteArrayList<>();
   @Nonnull
   private final ScheduledThreadPoolExecutor scheduler;
   @Nonnull
   private final TaskRegistry taskRegistry;
   @Nonnull
   private final EventBus eventBus = new EventBus();
   @Nonnull
   private final CommandManager commandManager = new CommandManager();
   @Nonnull
   private final PluginManager pluginManager = new PluginManager();
   @Nonnull
   private final AssetModule assetModule = new AssetModule(this.eventBus);
   @Nonnull
   private final ServerManager serverManager = new ServerManager();
   @Nullable
   private Universe universe;
   /**
    * Volatile so the console thread sees a shutdown started on another thread; it only ever
    * changes from false to true.
    */
   private volatile boolean shuttingDown;

   /** Reads the config file (written with the defaults when absent) and builds the work pool and the scheduler. */
   public HytaleServer(@Nonnull Path configPath) throws IOException {
      // Set before the rest of the set-up runs, so get() already returns this server while the
      // config and pools are still being built.
      instance = this;
      this.configPath = configPath;
      this.config = HytaleServerConfig.load(configPath);
      WorkPoolConfig workPoolConfig = this.config.getWorkPoolConfig();
      // The profile is set before getMaxThreads is read and before applyTo configures the pool.
      workPoolConfig.setProfile(WorkPoolConfig.Profile.ofThisServer());
      this.workPool = new WorkPool(workPoolConfig.getMaxThreads());
      workPoolConfig.applyTo(this.workPool);
      this.scheduler = TaskRegistry.newScheduler(this.config.getSchedulerConfig().getMaxThreads());
      // Tasks may be registered while shuttingDown is false; once shutdown begins the precondition
      // fails with this message. The scheduler is passed as a supplier, not as a value.
      this.taskRegistry = new TaskRegistry(
         this.taskRegistrations, () -> !this.shuttingDown, "The server is shutting down", LOGGER, () -> this.scheduler
      );
   }

   @Nonnull
   public static HytaleServer get() {
      // Read once into a local, so the null check and the return see the same value.
      HytaleServer server = instance;
      if (server == null) {
         throw new IllegalStateException("The server has not been created");
      }
      return server;
   }

   /**
    * Sets up the plugins, loads the asset pack given with {@code --assets} (the stores are those the plugins
    * registered), starts the plugins, opens the game port, then the universe with its default world. A failed set-up, asset load or world
    * start shuts the server down.
    */
   public void start() throws IOException {
      this.commandManager.registerCommand(new WorkPoolCommand());
      try {
         // A load-order error ends the process here, because shutdownServer exits rather than
         // returning.
         this.pluginManager.setup(PLUGINS);
      } catch (ModLoadOrderException e) {
         LOGGER.at(Level.SEVERE).log("%s", e.getMessage());
         this.shutdownServer(ShutdownReason.CRASH);
      }
      // A missing assets option only logs a warning; the server then starts without loading any
      // asset pack.
      Path assets = Options.getOptionSet().valueOf(Options.ASSETS);
      if (assets == null) {
         LOGGER.at(Level.WARNING).log("No asset pack given (--assets): starting without assets");
      } else {
         LoadAssetEvent event;
         try {
            event = this.assetModule.loadAssetPack(assets);
         } catch (IOException e) {
            // The return keeps event definitely assigned for the code below; shutdownServer itself
            // exits the process.
            this.shutdownServer(ShutdownReason.CRASH.withMessage(Message.raw("Failed to load the assets: " + e.getMessage())));
            return;
         }
         if (event.isShouldShutdown()) {
            // Every failure reason is joined with "; ", so reasons "a" and "b" give "Failed to
            // load the assets: a; b".
            this.shutdownServer(ShutdownReason.CRASH.withMessage(Message.raw("Failed to load the assets: " + String.join("; ", event.getFailureReasons()))));
         }
      }
      // The plugins start only after the asset pack, if any, has loaded.
      this.pluginManager.start();
      QuicheListener listener = new QuicheListener(new InetSocketAddress(Options.getOptionSet().valueOf(Options.BIND)));
      this.serverManager.addListener(listener);
      LOGGER.at(Level.INFO).log("Listening on %s", listener.localAddress());
      // Assigned before start, so shutdown, which checks for a universe, still reaches one whose
      // world failed to start.
      this.universe = new Universe(Constants.UNIVERSE_PATH);
      String world = this.config.getDefaults().getWorld();
      try {
         // join blocks until the default world is up; a failure arrives wrapped in a
         // CompletionException, and the message of its cause is reported.
         this.universe.start(world).join();
      } catch (CompletionException e) {
         this.shutdownServer(ShutdownReason.CRASH.withMessage(Message.raw("Failed to start world " + world + ": " + e.getCause().getMessage())));
      }
      LOGGER.at(Level.INFO).log("Server started. Type 'stop' to shut down.");
   }

   /** Reads console lines and runs them until {@code stop}, the end of input or a shutdown. */
   public void runConsole(@Nonnull InputStream in) {
      // Closing the reader at the end of the block also closes the given input stream.
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
         String line;
         // The flag is tested before each read, so a shutdown begun elsewhere is noticed only when
         // the next line arrives or the input ends.
         while (!this.shuttingDown && (line = reader.readLine()) != null) {
            line = line.trim();
            // "stop" matches in any letter case once blanks are trimmed. Leaving the loop only
            // returns from runConsole; it does not shut the server down.
            if (line.equalsIgnoreCase("stop")) {
               break;
            }
            if (!line.isEmpty()) {
               this.commandManager.handleCommand(ConsoleSender.INSTANCE, line);
            }
         }
      } catch (IOException e) {
         // A read failure ends the loop and is logged, not rethrown.
         LOGGER.at(Level.WARNING).withCause(e).log("Console input failed");
      }
   }

   /** Reports loading progress to the single player's client; the console shows it here. */
   public void reportSingleplayerStatus(@Nonnull Message status) {
      LOGGER.at(Level.INFO).log("%s", status.toPlainText());
   }

   /** Reports loading progress, with the percentage done, to the single player's client. */
   public void reportSingleplayerStatus(@Nonnull Message status, double progress) {
      // progress is printed as a whole percentage, so a progress of 42.6 is logged after the
      // status text as "(43%)".
      LOGGER.at(Level.INFO).log("%s (%.0f%%)", status.toPlainText(), progress);
   }

   public boolean isShuttingDown() {
      return this.shuttingDown;
   }

   @Nonnull
   public HytaleServerConfig getConfig() {
      return this.config;
   }

   @Nonnull
   public WorkPool getWorkPool() {
      return this.workPool;
   }

   @Nonnull
   public CommandManager getCommandManager() {
      return this.commandManager;
   }

   @Nonnull
   public EventBus getEventBus() {
      return this.eventBus;
   }

   @Nonnull
   public ScheduledThreadPoolExecutor getScheduler() {
      return this.scheduler;
   }

   @Nonnull
   public TaskRegistry getTaskRegistry() {
      return this.taskRegistry;
   }

   /** Stops the server and ends the process with the reason's exit code. */
   public void shutdownServer(@Nonnull ShutdownReason reason) {
      // Shuts down first, so the config is saved and the threads are stopped before System.exit
      // ends the process with the reason's exit code.
      this.shutdown(reason);
      System.exit(reason.getExitCode());
   }

   /** Stops everything the server runs: plugins stop, tracked tasks are cancelled, the scheduler and work pool end and
    * the config is saved if it changed. */
   void shutdown(@Nonnull ShutdownReason reason) {
      // The check and the set happen under one lock, so when several threads call shutdown, only
      // the first runs the steps below and the rest return at once.
      synchronized (this) {
         if (this.shuttingDown) {
            return;
         }
         this.shuttingDown = true;
      }
      Message message = reason.getMessage();
      LOGGER.at(Level.INFO).log("Shutting down: %s%s", reason, message == null ? "" : " - " + message.toPlainText());
      // The universe is still null when shutdown comes before start created it, for example after
      // a failed plugin set-up.
      if (this.universe != null) {
         this.universe.shutdown();
      }
      IceModule.shutdown();
      // Each listener is removed from the server manager and then closed; a failed close is logged
      // and the loop moves on to the next listener.
      for (ServerListener listener : this.serverManager.getListeners()) {
         this.serverManager.removeListener(listener);
         try {
            ((QuicheListener) listener).close();
         } catch (IOException e) {
            LOGGER.at(Level.WARNING).withCause(e).log("Failed to close %s", listener);
         }
      }
      this.pluginManager.shutdown();
      // The task registry is cleaned up before the scheduler it draws on is stopped.
      this.taskRegistry.shutdownAndCleanup(true);
      // shutdownNow drops queued tasks and interrupts the running ones rather than waiting for
      // them.
      this.scheduler.shutdownNow();
      this.workPool.shutdownNow();
      try {
         // A save failure is logged, not thrown, so shutdownServer still exits with the reason's
         // code.
         this.config.saveIfChanged(this.configPath);
      } catch (IOException e) {
         LOGGER.at(Level.SEVERE).withCause(e).log("Failed to save %s", this.configPath);
      }
      LOGGER.at(Level.INFO).log("Server stopped");
   }
}
