/*
 * Holds the server's loaded worlds and connected players, and other code reaches the one Universe
 * through the static get. Worlds enter through loadWorld, which reads or creates the config and
 * registers the world under its lower-cased name before starting its thread. It also hooks the
 * world's stop future, so that whatever stops the world also unregisters it and fires
 * RemoveWorldEvent. joinPlayer needs a loaded default world and builds the player entity on that
 * world's own thread. shutdown stops every registered world together and then writes the world
 * configs that changed, while universe-wide resources are handed to UniverseResources.
 */
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.asset.type.model.config.ModelAsset;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.player.PlayerConnectEvent;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.modules.accesscontrol.AccessControlModule;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.BoundingBox;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.player.ChunkTracker;
import com.hypixel.hytale.server.core.modules.entity.tracker.EntityTrackerSystems;
import com.hypixel.hytale.server.core.modules.entity.tracker.NetworkId;
import com.hypixel.hytale.server.core.task.TaskRegistry;
import com.hypixel.hytale.server.core.universe.resources.UniverseResourceType;
import com.hypixel.hytale.server.core.universe.resources.UniverseResources;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;
import com.hypixel.hytale.server.core.universe.world.events.RemoveWorldEvent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * All worlds of the server, by name (case-insensitive), saved under {@code <path>/worlds/<name>}, and the connected
 * players. A world that stops by itself is removed; a crash is reported as an exceptional removal, which the crash
 * recovery handler may answer with a reload.
 */
public class Universe {
   private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
   /** Where joining players are placed: the worlds have no spawn provider of their own yet. */
   private static final Vector3dc SPAWN_POSITION = new Vector3d(0.5, 128.0, 0.5);
   /**
    * Set by the constructor, so it points at the most recently built Universe, and get returns
    * null before any is built; volatile makes the assignment visible to other threads.
    */
   @Nullable
   private static volatile Universe instance;
   @Nonnull
   private final Path path;
   /**
    * Keys are names lower-cased with Locale.ROOT, so lookups do not depend on the default locale.
    * The map is concurrent because loadWorld callers add entries while the stop hook removes them
    * on whichever thread completes a world's stop future.
    */
   private final Map<String, World> worlds = new ConcurrentHashMap<>();
   /**
    * Read-only live view handed out by getWorlds: callers see later additions and removals but
    * cannot change the map themselves.
    */
   private final Map<String, World> worldsView = Collections.unmodifiableMap(this.worlds);
   /**
    * One entry per UUID; adding a ref under a UUID that is already present replaces the earlier
    * ref.
    */
   private final Map<UUID, PlayerRef> players = new ConcurrentHashMap<>();
   private final WorldConfigProvider worldConfigProvider = new WorldConfigProvider();
   private final WorldCrashRecoveryHandler crashRecoveryHandler = new WorldCrashRecoveryHandler(this);
   /**
    * The supplier is asked at each load and flush, so the storage provider comes from the server
    * config as it stands at that moment rather than at construction.
    */
   private final UniverseResources resources = new UniverseResources(() -> HytaleServer.get().getConfig().getUniverseResourceStorageProvider());

   public Universe(@Nonnull Path path) {
      this.path = path;
      instance = this;
      // Every RemoveWorldEvent reaches the crash recovery handler, including the ones loadWorld
      // fires when a world stops.
      HytaleServer.get().getEventBus().register(RemoveWorldEvent.class, this.crashRecoveryHandler::onRemoveWorld);
   }

   @Nullable
   public static Universe get() {
      return instance;
   }

   @Nonnull
   public Path getPath() {
      return this.path;
   }

   @Nonnull
   public WorldConfigProvider getWorldConfigProvider() {
      return this.worldConfigProvider;
   }

   @Nonnull
   public TaskRegistry getTaskRegistry() {
      return HytaleServer.get().getTaskRegistry();
   }

   /**
    * The universe-wide resource of the type, loaded from the configured storage on first use.
    */
   @Nonnull
   public <T> T getResource(@Nonnull UniverseResourceType<T> type) {
      return this.resources.get(type);
   }

   /**
    * Saves the resource of the type to the configured storage, in the background.
    */
   @Nonnull
   public <T> CompletableFuture<Void> flushResource(@Nonnull UniverseResourceType<T> type) {
      return this.resources.flush(type);
   }

   /**
    * Keys are the lower-cased world names.
    */
   @Nonnull
   public Map<String, World> getWorlds() {
      return this.worldsView;
   }

   @Nullable
   public World getWorld(@Nonnull String name) {
      return this.worlds.get(name.toLowerCase(Locale.ROOT));
   }

   @Nonnull
   public Collection<PlayerRef> getPlayers() {
      return this.players.values();
   }

   public void addPlayer(@Nonnull PlayerRef playerRef) {
      this.players.put(playerRef.getUuid(), playerRef);
   }

   public void removePlayer(@Nonnull PlayerRef playerRef) {
      // The two-argument remove only drops the entry while it still maps to this very ref, so
      // removing a stale ref never evicts a newer one registered under the same UUID.
      this.players.remove(playerRef.getUuid(), playerRef);
   }

   /**
    * The join path: asks access control whether the player may join (a refusal fails the join with its message, in words), then
    * makes the player's PlayerRef on its connection, adds the player entity (with the {@code Player} model, or the debug
    * model when that asset is missing, and that model's bounding box) to the default world at the world's spawn,
    * and fires {@link PlayerConnectEvent} once the entity exists.
    */
   @Nonnull
   public CompletableFuture<PlayerRef> joinPlayer(@Nonnull UUID uuid, @Nonnull String username, @Nonnull PacketHandler packetHandler) {
      // The default world is found by the name in the server config, through the same
      // case-insensitive lookup; when it is not loaded the join fails at once, before any
      // PlayerRef exists.
      World world = this.getWorld(HytaleServer.get().getConfig().getDefaults().getWorld());
      if (world == null) {
         return CompletableFuture.failedFuture(new IllegalStateException("The default world is not loaded"));
      }

      PlayerRef playerRef = new PlayerRef(uuid, username, packetHandler);
      // The ref is bound to the connection before access control answers, so the handler holds it
      // even when the join is then refused.
      packetHandler.setPlayerRef(playerRef);
      // The entity is built in thenApplyAsync with the world as executor, so every store change
      // below runs on the world thread between ticks. Throwing here fails the returned future with
      // a CompletionException that wraps the IllegalStateException carrying the refusal text.
      return AccessControlModule.get().getDisconnectReason(uuid).thenApplyAsync(refusal -> {
         if (refusal.isPresent()) {
            throw new IllegalStateException(refusal.get().toPlainText());
         }

         EntityModule entities = EntityModule.get();
         Holder<EntityStore> holder = EntityStore.REGISTRY.newHolder();
         holder.addComponent(PlayerRef.getComponentType(), playerRef);
         holder.addComponent(entities.getPlayerComponentType(), new Player());
         holder.addComponent(entities.getUuidComponentType(), new UUIDComponent(uuid));
         // Every joining player starts at SPAWN_POSITION with zero rotation; the constant is
         // copied into a new vector so the component never shares the static one.
         holder.addComponent(entities.getTransformComponentType(), new TransformComponent(new Vector3d(SPAWN_POSITION), new Rotation3f(0.0F, 0.0F, 0.0F)));
         holder.addComponent(entities.getHeadRotationComponentType(), new HeadRotation());
         ModelAsset model = ModelAsset.getAssetMap().getAsset("Player");
         // When no asset named Player is loaded, the debug model stands in, and the bounding box
         // two lines down is taken from whichever model was chosen, so the box always matches it.
         Model playerModel = Model.createRandomScaleModel(model != null ? model : ModelAsset.DEBUG);
         holder.addComponent(entities.getModelComponentType(), new ModelComponent(playerModel));
         holder.addComponent(entities.getBoundingBoxComponentType(), new BoundingBox(playerModel.getBoundingBox()));
         holder.addComponent(entities.getChunkTrackerComponentType(), playerRef.getChunkTracker());
         holder.addComponent(entities.getInventoryComponentType(), new InventoryComponent());
         holder.ensureComponent(entities.getEffectControllerComponentType());
         holder.addComponent(entities.getEntityViewerComponentType(), new EntityTrackerSystems.EntityViewer(ChunkTracker.DEFAULT_VIEW_RADIUS * 32.0));
         holder.addComponent(entities.getNetworkIdComponentType(), new NetworkId(world.getEntityStore().takeNextNetworkId()));
         // The ref learns its entity only after addEntity returns, and the player is listed in the
         // world and in the universe only once the entity exists.
         Ref<EntityStore> ref = world.getEntityStore().getStore().addEntity(holder, AddReason.SPAWN);
         playerRef.setReference(ref);
         world.addPlayer(playerRef);
         this.addPlayer(playerRef);
         return playerRef;
      }, world).thenApply(joined -> {
         HytaleServer.get().getEventBus().<PlayerConnectEvent, PlayerConnectEvent>dispatchFor(PlayerConnectEvent.class).dispatch(new PlayerConnectEvent(joined));
         LOGGER.at(Level.INFO).log("%s joined world %s", username, world.getName());
         return joined;
      });
   }

   /**
    * Loads (or creates) the world from its save folder and starts it. A new world's config is written at once.
    */
   @Nonnull
   public CompletableFuture<World> loadWorld(@Nonnull String name) {
      // The early check, the map and the stop hook all use the lower-cased key, so "Arena" and
      // "arena" are one world, while the save folder below keeps the name as the caller gave it.
      String key = name.toLowerCase(Locale.ROOT);
      // A cheap early refusal only; the putIfAbsent further down is what settles a race between
      // two loads of the same name.
      if (this.worlds.containsKey(key)) {
         return CompletableFuture.failedFuture(new IllegalStateException("World " + name + " is already loaded"));
      }

      Path savePath = this.path.resolve("worlds").resolve(name);
      WorldConfig config;
      try {
         // The config is loaded and written straight back, so a new world gets its config.json
         // before it starts and an existing one is rewritten in the encoder's form.
         config = this.worldConfigProvider.load(savePath);
         // save returns an already completed future, so join does not block; a failed save makes
         // join throw a CompletionException, which the RuntimeException branch turns into a failed
         // future.
         this.worldConfigProvider.save(savePath, config, null).join();
      } catch (IOException | RuntimeException e) {
         // Any read, validation or write failure ends the load here: nothing is registered and no
         // world thread is started.
         return CompletableFuture.failedFuture(e);
      }

      World world = new World(name, savePath, config);
      // The World has only been constructed, not started, so the loser of a race for the same key
      // is dropped before any thread or storage of its own was opened.
      if (this.worlds.putIfAbsent(key, world) != null) {
         return CompletableFuture.failedFuture(new IllegalStateException("World " + name + " is already loaded"));
      }

      // The hook is attached before start, so even a world whose storage fails to open is
      // unregisterd and reported. The two-argument remove spares a newer world loaded under the
      // same key since. The reason is EXCEPTIONAL only when the tick loop failed; a failed start
      // and a normal stop both give GENERAL.
      world.whenStopped().whenComplete((v, t) -> {
         this.worlds.remove(key, world);
         RemoveWorldEvent.RemovalReason reason = world.isCrashed() ? RemoveWorldEvent.RemovalReason.EXCEPTIONAL : RemoveWorldEvent.RemovalReason.GENERAL;
         // The event is dispatched keyed by the world's name as given, not by the lower-cased map
         // key.
         HytaleServer.get().getEventBus().<RemoveWorldEvent, RemoveWorldEvent>dispatchFor(RemoveWorldEvent.class, world.getName()).dispatch(new RemoveWorldEvent(world, reason));
      });
      // The returned future carries the start result with logging attached: it fails when the
      // storage cannot be opened, while a failing world generator is only logged inside World and
      // the start still succeeds.
      return world.start().whenComplete((w, t) -> {
         if (t != null) {
            LOGGER.at(Level.SEVERE).withCause(t).log("Failed to start world %s", name);
         } else {
            LOGGER.at(Level.INFO).log("Started world %s", name);
         }
      });
   }

   /**
    * At server start: loads the default world.
    */
   @Nonnull
   public CompletableFuture<World> start(@Nonnull String defaultWorldName) {
      // The default world goes through the same path as any other world, so it is refused when it
      // is already loaded.
      return this.loadWorld(defaultWorldName);
   }

   /**
    * At server shutdown: stops every world (each saves and closes its storage), waits for them and writes the
    * configs that changed.
    */
   public void shutdown() {
      // The worlds are copied first because each stop removes its world from the map through the
      // hook set in loadWorld.
      Collection<World> running = List.copyOf(this.worlds.values());
      // Every stop is requested before any is awaited, so the worlds save and close in parallel,
      // each on its own thread.
      CompletableFuture<?>[] stops = running.stream().map(World::stop).toArray(CompletableFuture[]::new);
      // A failed stop is swallowed here so that the config pass below still runs for every world.
      CompletableFuture.allOf(stops).exceptionally(t -> null).join();
      for (World world : running) {
         WorldConfig config = world.getWorldConfig();
         // The short-circuit means consumeChanged is never called for a config that does not save
         // at all.
         if (config.isSavingConfig() && config.consumeChanged()) {
            // A failed save is logged and the loop moves on, so one bad config does not keep the
            // others from being written.
            this.worldConfigProvider.save(world.getSavePath(), config, world).exceptionally(t -> {
               LOGGER.at(Level.SEVERE).withCause(t).log("Failed to save the config of world %s", world.getName());
               return null;
            }).join();
         }
      }
   }
}
