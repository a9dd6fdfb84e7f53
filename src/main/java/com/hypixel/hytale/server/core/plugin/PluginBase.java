/*
 * Holds a plugin's manifest, logger, lifecycle state and the registries through which it registers
 * events, tasks, commands, UI types and resources, assets, components and codec subtypes. Every
 * registry shares one list of clean-up callbacks, and each registration appends its undo there.
 * The gated registries ask isAcceptingRegistrations, which is true only in SETUP and ENABLED.
 * PluginManager calls setupPlugin, startPlugin and shutdownPlugin in that order. shutdownPlugin
 * runs the plugin's own shutdown, closes the event, command, work and task pieces, then drains the
 * shared list from its end.
 */
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.codec.lookup.CodecMapCodec;
import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.component.ComponentRegistryProxy;
import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.function.consumer.BooleanConsumer;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;
import com.hypixel.hytale.server.core.modules.ui.UIGlobalResourceRegistry;
import com.hypixel.hytale.server.core.modules.ui.UITypeRegistry;
import com.hypixel.hytale.server.core.plugin.registry.AssetStoreRegistry;
import com.hypixel.hytale.server.core.plugin.registry.CodecMapRegistry;
import com.hypixel.hytale.server.core.task.TaskRegistry;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.work.WorkScope;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A plugin's life and the registries it registers through. Everything registered through them is undone, newest
 * first, when the plugin shuts down.
 */
public abstract class PluginBase {
   @Nonnull
   private final PluginManifest manifest;
   @Nonnull
   private final HytaleLogger logger;
   /** The clean-ups of everything this plugin registered, run at shutdown. */
   @Nonnull
   private final List<BooleanConsumer> registrations = new CopyOnWriteArrayList<>();
   @Nonnull
   private final EventRegistry eventRegistry;
   @Nonnull
   private final TaskRegistry taskRegistry;
   @Nonnull
   private final CommandRegistry commandRegistry;
   @Nonnull
   private final UITypeRegistry uiTypeRegistry;
   @Nonnull
   private final UIGlobalResourceRegistry uiGlobalResourceRegistry;
   /**
    * Field initialisers run in textual order after registrations is assigned, so these registries
    * get the same shared list.
    */
   @Nonnull
   private final AssetStoreRegistry assetRegistry = new AssetStoreRegistry(this.registrations);
   @Nonnull
   private final ComponentRegistryProxy<EntityStore> entityStoreRegistry = new ComponentRegistryProxy<>(this.registrations, EntityStore.REGISTRY);
   @Nonnull
   private final ComponentRegistryProxy<ChunkStore> chunkStoreRegistry = new ComponentRegistryProxy<>(this.registrations, ChunkStore.REGISTRY);
   /** The plugin's share of the work pool, made on first use and closed at shutdown. */
   @Nullable
   private WorkScope workScope;
   /**
    * Volatile, so the gate the registries call sees each state change from any thread.
    */
   @Nonnull
   private volatile PluginState state = PluginState.NONE;

   protected PluginBase(@Nonnull JavaPluginInit init) {
      this.manifest = init.manifest();
      // The logger is named by the name part of the identifier alone.
      this.logger = HytaleLogger.get(this.manifest.getIdentifier().name());
      // Built once and handed to each gated registry together with the gate.
      String notEnabled = this.manifest.getIdentifier() + " is not set up or has shut down";
      // The server must already exist here, because its event bus and command manager are read
      // now.
      HytaleServer server = HytaleServer.get();
      this.eventRegistry = new EventRegistry(this.registrations, this::isAcceptingRegistrations, notEnabled, server.getEventBus());
      // The scheduler is passed as a method reference, so TaskRegistry looks it up later instead
      // of reading it now.
      this.taskRegistry = new TaskRegistry(this.registrations, this::isAcceptingRegistrations, notEnabled, this.logger, server::getScheduler);
      this.commandRegistry = new CommandRegistry(this.registrations, this::isAcceptingRegistrations, notEnabled, server.getCommandManager());
      this.uiTypeRegistry = new UITypeRegistry(this.registrations, this::isAcceptingRegistrations, notEnabled);
      this.uiGlobalResourceRegistry = new UIGlobalResourceRegistry(this.registrations, this::isAcceptingRegistrations, notEnabled);
   }

   /** Registers what the plugin provides. */
   protected void setup() {
   }

   /** Runs once every plugin is set up. */
   protected void start() {
   }

   /** Runs before the plugin's registrations are undone. */
   protected void shutdown() {
   }

   final void setupPlugin() {
      // The state moves to SETUP before setup() runs, so the registries accept what setup
      // registers.
      this.state = PluginState.SETUP;
      this.setup();
   }

   final void startPlugin() {
      // start() runs while the state is still SETUP, which also accepts registrations; ENABLED is
      // set only if start returns normally.
      this.start();
      this.state = PluginState.ENABLED;
   }

   final void shutdownPlugin(boolean shutdown) {
      // SHUTDOWN is set first, which closes the gate, so anything the plugin tries to register
      // during or after shutdown() is refused.
      this.state = PluginState.SHUTDOWN;
      try {
         this.shutdown();
      } finally {
         this.eventRegistry.shutdown();
         this.commandRegistry.shutdown();
         // Takes the same lock as getWorkScope, and a scope that was never asked for is not
         // created here.
         synchronized (this) {
            if (this.workScope != null) {
               this.workScope.closeNow();
            }
         }
         this.taskRegistry.shutdown();
         // Walks from the end so the newest registration is undone first: registering A then B
         // runs B's undo and then A's. remove(i) also empties the list, and each callback receives
         // the shutdown flag.
         for (int i = this.registrations.size() - 1; i >= 0; i--) {
            this.registrations.remove(i).accept(shutdown);
         }
      }
   }

   private boolean isAcceptingRegistrations() {
      return this.state == PluginState.SETUP || this.state == PluginState.ENABLED;
   }

   /** Set up or started: what the plugin registers in setup counts as registered from then on. */
   public boolean isEnabled() {
      return this.isAcceptingRegistrations();
   }

   @Nonnull
   public PluginIdentifier getIdentifier() {
      return this.manifest.getIdentifier();
   }

   @Nonnull
   public HytaleLogger getLogger() {
      return this.logger;
   }

   @Nonnull
   public EventRegistry getEventRegistry() {
      return this.eventRegistry;
   }

   @Nonnull
   public TaskRegistry getTaskRegistry() {
      return this.taskRegistry;
   }

   @Nonnull
   public CommandRegistry getCommandRegistry() {
      return this.commandRegistry;
   }

   /** Registers components, resources and systems of the worlds' entity stores on behalf of this plugin. */
   @Nonnull
   public ComponentRegistryProxy<EntityStore> getEntityStoreRegistry() {
      return this.entityStoreRegistry;
   }

   /** Registers components, resources and systems of the worlds' chunk stores on behalf of this plugin. */
   @Nonnull
   public ComponentRegistryProxy<ChunkStore> getChunkStoreRegistry() {
      return this.chunkStoreRegistry;
   }

   /** Registers serverside UI view model types on behalf of this plugin. */
   @Nonnull
   public UITypeRegistry getUITypeRegistry() {
      return this.uiTypeRegistry;
   }

   /** Registers serverside UI global resource files on behalf of this plugin. */
   @Nonnull
   public UIGlobalResourceRegistry getUIGlobalResourceRegistry() {
      return this.uiGlobalResourceRegistry;
   }

   @Nonnull
   public AssetStoreRegistry getAssetRegistry() {
      return this.assetRegistry;
   }

   /** Registers subtypes of a polymorphic codec on behalf of this plugin. */
   @Nonnull
   public <T> CodecMapRegistry<T> getCodecRegistry(@Nonnull CodecMapCodec<T> codecMap) {
      // Each call makes a new registry object, but its registrations still go into the shared list
      // and so are undone at shutdown.
      return new CodecMapRegistry<>(this.registrations, codecMap);
   }

   /** The plugin's work scope in the work pool's default bucket. */
   @Nonnull
   public synchronized WorkScope getWorkScope() {
      // Created on first call under the object's lock, so concurrent first callers get the same
      // scope, named by the plugin's identifier.
      if (this.workScope == null) {
         this.workScope = HytaleServer.get().getWorkPool().getDefaultBucket().newScope(this.getIdentifier().toString());
      }
      return this.workScope;
   }
}
