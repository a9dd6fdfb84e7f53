/*
 * Runs one world on its own thread: start opens the chunk storage and generator there, then a loop
 * drains queued tasks and ticks the chunk store, entity store and world map about TPS times a
 * second. Other threads hand work to the world through execute, and the loop runs it between
 * ticks, so the stores are only touched on that thread. A stop request or a failed tick ends the
 * loop; the world then saves, closes its storage, drains its last tasks and completes whenStopped,
 * the future Universe watches to unregister it. Saving can be paused with a lock count.
 */
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.Options;
import com.hypixel.hytale.server.core.asset.type.gameplay.GameplayConfig;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.lighting.ChunkLightingManager;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.universe.world.storage.IChunkLoader;
import com.hypixel.hytale.server.core.universe.world.storage.provider.ChunkStorageMigration;
import com.hypixel.hytale.server.core.universe.world.storage.provider.ChunkStorageMigrationException;
import com.hypixel.hytale.server.core.universe.world.storage.provider.EmptyChunkStorageProvider;
import com.hypixel.hytale.server.core.universe.world.storage.provider.IChunkStorageProvider;
import com.hypixel.hytale.server.core.universe.world.worldgen.IWorldGen;
import com.hypixel.hytale.server.core.universe.world.worldgen.provider.IWorldGenProvider;
import com.hypixel.hytale.server.core.universe.world.worldmap.WorldMapLoadException;
import com.hypixel.hytale.server.core.universe.world.worldmap.WorldMapManager;
import com.hypixel.hytale.server.core.universe.world.worldmap.provider.IWorldMapProvider;

import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;

/**
 * One world: its config, its chunk store (the main chunk grid) and entity store, and the thread that ticks both stores
 * and runs the tasks handed to it as an {@link Executor}.
 */
public class World implements Executor, WorldProvider {
   /**
    * The loop aims at this many ticks a second; getTickStepNanos derives the step length from it.
    */
   public static final int TPS = 30;
   /** The codec ids picked when the config names no chunk storage or generator. */
   public static final String DEFAULT_CHUNK_STORAGE = "RocksDb";
   public static final String DEFAULT_WORLD_GEN = "HytaleAssets";
   @Nonnull
   private final String name;
   @Nonnull
   private final Path savePath;
   @Nonnull
   private final WorldConfig worldConfig;
   @Nonnull
   private final HytaleLogger logger;
   private final ChunkStore chunkStore;
   private final EntityStore entityStore;
   /**
    * Tasks from other threads, run by the world thread before each tick; adds and the final
    * emptiness check both hold this queue's monitor.
    */
   private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
   /**
    * Keyed by UUID like the universe's map, and an entry is removed only when both the UUID and
    * the ref match.
    */
   private final Map<UUID, PlayerRef> players = new ConcurrentHashMap<>();
   private final ChunkLightingManager chunkLighting = new ChunkLightingManager();
   private final WorldNotificationHandler notificationHandler = new WorldNotificationHandler(this);
   private final WorldMapManager worldMapManager;
   /**
    * A count rather than a flag, so nested locks compose: two lockSaving calls need two
    * unlockSaving calls before saving resumes.
    */
   private final AtomicInteger savingLocks = new AtomicInteger();
   /**
    * Completed once the world is finished: at the end of shutdownOnThread, when start fails, or by
    * stop when no thread was ever made.
    */
   private final CompletableFuture<Void> stopped = new CompletableFuture<>();
   /**
    * Guarded by the tasks monitor; once true, execute refuses every task.
    */
   private boolean tasksClosed;
   @Nullable
   private volatile Thread thread;
   /**
    * alive turns true once storage and generator are open, stopping asks the loop to end and
    * crashed marks a tick failure; they are volatile because other threads read them.
    */
   private volatile boolean alive;
   private volatile boolean stopping;
   private volatile boolean crashed;
   private volatile boolean compassUpdating = true;
   /**
    * Starts at the collection count seen at construction, so the first consumeGCHasRun reports
    * only collections since then.
    */
   private long lastGcCount = gcCount();
   /**
    * Set on the world thread while the storage opens; storageData is the provider's opened state
    * and is handed back to the provider for loaders, savers and close.
    */
   @Nullable
   private IChunkStorageProvider<Object> storageProvider;
   @Nullable
   private Object storageData;

   /**
    * Builds the stores and managers but opens nothing; storage, generator and thread come from
    * start.
    */
   public World(@Nonnull String name, @Nonnull Path savePath, @Nonnull WorldConfig worldConfig) {
      this.name = name;
      this.savePath = savePath;
      this.worldConfig = worldConfig;
      this.logger = HytaleLogger.get("World|" + name);
      this.chunkStore = new ChunkStore(this);
      this.entityStore = new EntityStore(this);
      this.worldMapManager = new WorldMapManager(this);
   }

   @Nonnull
   @Override
   public World getWorld() {
      return this;
   }

   @Nonnull
   public String getName() {
      return this.name;
   }

   @Nonnull
   public Path getSavePath() {
      return this.savePath;
   }

   @Nonnull
   public WorldConfig getWorldConfig() {
      return this.worldConfig;
   }

   /**
    * The gameplay config asset the world's config names ("Default" when it names none), or the built-in defaults when
    * no such asset is loaded.
    */
   @Nonnull
   public GameplayConfig getGameplayConfig() {
      String id = Objects.requireNonNullElse(this.worldConfig.getGameplayConfig(), GameplayConfig.DEFAULT_ID);
      // The asset map is only asked once a store for GameplayConfig is registered; without such a
      // store, and for an id with no loaded asset, the built-in DEFAULT is returned.
      for (AssetStore<?, ?, ?> store : AssetRegistry.getStores()) {
         if (store.getAssetClass() == GameplayConfig.class) {
            return Objects.requireNonNullElse(GameplayConfig.getAssetMap().getAsset(id), GameplayConfig.DEFAULT);
         }
      }

      return GameplayConfig.DEFAULT;
   }

   @Nonnull
   public HytaleLogger getLogger() {
      return this.logger;
   }

   @Nonnull
   public ChunkStore getChunkStore() {
      return this.chunkStore;
   }

   @Nonnull
   public EntityStore getEntityStore() {
      return this.entityStore;
   }

   @Nonnull
   public ChunkLightingManager getChunkLighting() {
      return this.chunkLighting;
   }

   @Nonnull
   public WorldNotificationHandler getNotificationHandler() {
      return this.notificationHandler;
   }

   @Nonnull
   public WorldMapManager getWorldMapManager() {
      return this.worldMapManager;
   }

   @Nonnull
   public Collection<PlayerRef> getPlayerRefs() {
      return this.players.values();
   }

   public void addPlayer(@Nonnull PlayerRef playerRef) {
      this.players.put(playerRef.getUuid(), playerRef);
   }

   public void removePlayer(@Nonnull PlayerRef playerRef) {
      this.players.remove(playerRef.getUuid(), playerRef);
   }

   public boolean isAlive() {
      // True only between a successful start and the first request to stop.
      return this.alive && !this.stopping;
   }

   public boolean isInThread() {
      return Thread.currentThread() == this.thread;
   }

   /**
    * Only checked with assertions on. Before the thread runs, the starting thread counts as the ticking thread.
    */
   public void debugAssertInTickingThread() {
      assert this.thread == null || this.isInThread() : "Not on the ticking thread of world " + this.name;
   }

   public long getTickStepNanos() {
      // 1,000,000,000 / 30 gives 33,333,333 nanoseconds per tick, and the integer division drops
      // the remaining third of a nanosecond.
      return TimeUnit.SECONDS.toNanos(1L) / TPS;
   }

   /**
    * True once if a garbage collection ran since the last call.
    */
   public synchronized boolean consumeGCHasRun() {
      // Synchronized so two callers cannot both report the same collection. Example: counts 5 and
      // 2 sum to 7; with lastGcCount at 6 the call returns true and stores 7, and the next call
      // returns false unless another collection ran.
      long count = gcCount();
      boolean ran = count != this.lastGcCount;
      this.lastGcCount = count;
      return ran;
   }

   private static long gcCount() {
      long count = 0L;

      for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
         // Math.max turns a bean's count of -1, which means the count is unavailable, into 0 so it
         // cannot lower the sum.
         count += Math.max(0L, bean.getCollectionCount());
      }

      return count;
   }

   /**
    * Saving is locked while a backup or migration copies the storage; the saving systems skip their ticks then.
    */
   public boolean isSavingLocked() {
      return this.savingLocks.get() > 0;
   }

   public void lockSaving() {
      this.savingLocks.incrementAndGet();
   }

   public void unlockSaving() {
      this.savingLocks.decrementAndGet();
   }

   public boolean isCompassUpdating() {
      return this.compassUpdating;
   }

   public void setCompassUpdating(boolean compassUpdating) {
      this.compassUpdating = compassUpdating;
   }

   /**
    * Installs a new generator for the main chunk grid (the old one is shut down) and, when it draws the map, its
    * map generator. A failing map generator leaves both unchanged.
    */
   public void installWorldGenerator(@Nonnull IWorldGen generator) throws WorldMapLoadException {
      // The map generator is built first because getGenerator may throw WorldMapLoadException, and
      // only after it succeeds is the chunk generator replaced; a generator that does not draw a
      // map leaves the current map generator in place.
      if (generator instanceof IWorldMapProvider mapProvider) {
         this.worldMapManager.setGenerator(mapProvider.getGenerator(this));
      }

      this.chunkStore.setGenerator(generator);
   }

   /**
    * Runs on the world thread. Tasks given once the world has shut down are refused; those given while it shuts
    * down still run, such as the completions of its last saves.
    */
   @Override
   public void execute(@Nonnull Runnable command) {
      // The check and the add share the queue's monitor with the final drain in shutdownOnThread,
      // so no task slips in after that drain finds the queue empty. stopped.isDone also refuses
      // tasks after a failed start, which completes stopped without closing the queue.
      synchronized (this.tasks) {
         if (this.tasksClosed || this.stopped.isDone()) {
            throw new RejectedExecutionException("World " + this.name + " is not running");
         }

         this.tasks.add(command);
      }
   }

   /**
    * Runs every queued task; a failing task is logged and the rest still run.
    */
   public void consumeTaskQueue() {
      Runnable task;
      // poll keeps taking until the queue is empty, so tasks added while this drain runs are run
      // in the same call.
      while ((task = this.tasks.poll()) != null) {
         try {
            task.run();
         } catch (Throwable t) {
            this.logger.at(Level.SEVERE).withCause(t).log("Failed to run a world task");
         }
      }
   }

   /**
    * Opens the chunk storage and the generator the config names (by codec id) and starts the world thread. Without
    * a known storage the chunks live only in memory; without a generator, generation waits until one is installed.
    */
   @Nonnull
   public CompletableFuture<World> start() {
      // started completes on the world thread once storage and generator are open; a failure
      // completes it exceptionally and also completes stopped, so Universe unregisters the world.
      CompletableFuture<World> started = new CompletableFuture<>();
      Thread worldThread = new Thread(() -> {
         try {
            this.openStorage();
            this.openGenerator();
            // alive is set before started completes, so a caller that sees the future done also
            // sees isAlive true unless a stop came first.
            this.alive = true;
            started.complete(this);
         } catch (Throwable t) {
            // stopping is set so isAlive stays false, and the thread returns without running the
            // loop or shutdownOnThread.
            this.stopping = true;
            started.completeExceptionally(t);
            this.stopped.complete(null);
            return;
         }

         this.runLoop();
      }, "WorldThread - " + this.name);
      this.thread = worldThread;
      // A daemon thread does not keep the JVM alive, so callers have to wait on stop, as
      // Universe.shutdown does.
      worldThread.setDaemon(true);
      worldThread.start();
      return started;
   }

   /**
    * Opens the storage the config names. A world whose chunks are recorded in another storage that holds them is
    * migrated first (a failed migration keeps the old storage). With {@code --recovery-mode}, a storage holding chunks
    * is moved aside and a fresh one opens, which copies each column still readable from the old one as it loads.
    */
   @SuppressWarnings("unchecked")
   private void openStorage() throws IOException {
      // A config without a storage falls back to the default storage id decoded with default
      // settings, and to EmptyChunkStorageProvider when no codec is registered for that id.
      IChunkStorageProvider<?> provider = this.worldConfig.getChunkStorageProvider();
      if (provider == null) {
         provider = decodeDefault(IChunkStorageProvider.CODEC.getCodecFor(DEFAULT_CHUNK_STORAGE));
         if (provider == null) {
            provider = new EmptyChunkStorageProvider();
         }
      }

      Store<ChunkStore> store = this.chunkStore.getStore();
      IChunkStorageProvider<?> recorded = this.chunkStore.loadRecordedStorage();
      // Migration needs all three: a recorded storage, one that differs from the configured
      // storage, and one that still holds chunks. Example: the config now names B while A is
      // recorded and holds chunks; the chunks are migrated and B is recorded through the callback,
      // and if the migration throws, A stays recorded and is opened instead.
      if (recorded != null && !IChunkStorageProvider.sameStorage(recorded, provider) && recorded.hasStoredChunks(this.savePath)) {
         IChunkStorageProvider<?> to = provider;
         try {
            this.storageData = ChunkStorageMigration.migrate(store, recorded, to, () -> this.chunkStore.recordStorage(to));
            this.logger.at(Level.INFO).log("Migrated the chunk storage of world %s to %s", this.name, IChunkStorageProvider.CODEC.getIdFor(to.getClass()));
         } catch (ChunkStorageMigrationException e) {
            ChunkStorageMigration.keepPreviousStorage(this, recorded, to, e);
            provider = recorded;
         }
      } else if (recorded == null || !IChunkStorageProvider.sameStorage(recorded, provider)) {
         // A missing record, or a differing one that holds no chunks, is simply replaced by the
         // configured storage; an equal record is left as it is.
         this.chunkStore.recordStorage(provider);
      }

      // The cast lets storageData, typed Object, be passed back to the provider's methods.
      this.storageProvider = (IChunkStorageProvider<Object>)provider;
      // Recovery only applies when no migration already opened the storage and the chosen storage
      // holds chunks; an empty storage opens normally even in recovery mode.
      if (this.storageData == null && Options.getOptionSet().has(Options.RECOVERY_MODE) && provider.hasStoredChunks(this.savePath)) {
         this.openRecovery();
         return;
      }

      if (this.storageData == null) {
         try {
            this.storageData = this.storageProvider.initialize(store);
         } catch (IOException | RuntimeException e) {
            // The wrapped message names --recovery-mode, and the thrown IOException fails start.
            throw new IOException(
               "its chunk storage can't be opened (" + e.getMessage() + "); start with --recovery-mode to copy what is still readable into a fresh storage", e
            );
         }
      }

      // Loader and saver come from the same opened state, so reads and writes go to one storage.
      this.chunkStore.setLoader(this.storageProvider.getLoader(this.storageData, store));
      this.chunkStore.setSaver(this.storageProvider.getSaver(this.storageData, store));
   }

   /**
    * Moves the storage aside to {@code recovery/<time>} in the save folder and opens a fresh one whose loader copies
    * from the old; on failure the old storage is put back.
    */
   private void openRecovery() throws IOException {
      Store<ChunkStore> store = this.chunkStore.getStore();
      // The folder is named after the current time in milliseconds, so each recovery run keeps its
      // own copy of the old storage.
      Path recoveryPath = this.savePath.resolve("recovery").resolve(String.valueOf(System.currentTimeMillis()));
      Files.createDirectories(recoveryPath);
      // The old storage is moved aside before initialize, so the fresh storage opens on a save
      // folder that no longer holds it.
      this.storageProvider.beginRecovery(this.savePath, recoveryPath);
      try {
         this.storageData = this.storageProvider.initialize(store);
         this.chunkStore.setSaver(this.storageProvider.getSaver(this.storageData, store));
         // The normal loader is installed and then replaced by the recovery loader, while the
         // saver stays the fresh storage's, so columns are read from the old storage and written
         // to the new.
         this.chunkStore.setLoader(this.storageProvider.getLoader(this.storageData, store));
         IChunkLoader loader = this.storageProvider.getRecoveryLoader(store, recoveryPath);
         if (loader == null) {
            throw new IOException("its chunk storage can't recover from " + recoveryPath);
         }

         this.chunkStore.setLoader(loader);
      } catch (IOException | RuntimeException e) {
         // storageData is null on entry, since openStorage only calls this before initializing, so
         // a value here means the fresh storage opened and has to be closed before the old one is
         // put back.
         if (this.storageData != null) {
            this.storageProvider.close(this.storageData, store);
            this.storageData = null;
         }

         this.storageProvider.revertRecovery(this.savePath, recoveryPath);
         throw e;
      }

      this.logger.at(Level.INFO).log("World %s starts in recovery mode: its old chunk storage is in %s", this.name, recoveryPath);
   }

   private void openGenerator() {
      IWorldGenProvider provider = this.worldConfig.getWorldGenProvider();
      if (provider == null) {
         provider = decodeDefault(IWorldGenProvider.CODEC.getCodecFor(DEFAULT_WORLD_GEN));
         if (provider != null) {
            // Kept in the config, so that rebuilds on asset reloads find the world's provider.
            this.worldConfig.setWorldGenProvider(provider);
         }
      }

      if (provider != null) {
         try {
            this.installWorldGenerator(provider.getGenerator());
         } catch (Exception e) {
            this.logger.at(Level.SEVERE).withCause(e).log("Failed to load the world generator; chunks are only loaded");
         }
      }
   }

   @Nullable
   private static <T> T decodeDefault(@Nullable Codec<? extends T> codec) {
      // Decoding an empty document gives the codec's instance with every setting at its default; a
      // null codec gives null, which each caller turns into its own fallback.
      return codec == null ? null : codec.decode(new BsonDocument(), new ExtraInfo());
   }

   private void runLoop() {
      long step = this.getTickStepNanos();
      long last = System.nanoTime();

      while (!this.stopping) {
         long now = System.nanoTime();
         // dt is the measured time since the previous iteration in seconds, not the fixed step, so
         // a late iteration passes a larger dt to every tick.
         float dt = (now - last) / 1.0E9F;
         last = now;

         try {
            this.consumeTaskQueue();
            // When the config turns ticking off, the stores get pausedTick instead, still once per
            // step with the same dt.
            if (this.worldConfig.isTicking()) {
               this.chunkStore.getStore().tick(dt);
               this.entityStore.getStore().tick(dt);
            } else {
               this.chunkStore.getStore().pausedTick(dt);
               this.entityStore.getStore().pausedTick(dt);
            }

            this.worldMapManager.tick(dt);
         } catch (Throwable t) {
            this.logger.at(Level.SEVERE).withCause(t).log("World %s crashed", this.name);
            this.crashed = true;
            this.stopping = true;
            break;
         }

         // The sleep is the step minus this iteration's work: with a step of 33,333,333 ns and 10
         // ms of work it sleeps about 23.3 ms, and work longer than a step skips the sleep so the
         // next iteration starts at once.
         long sleep = step - (System.nanoTime() - now);
         if (sleep > 0L) {
            try {
               TimeUnit.NANOSECONDS.sleep(sleep);
            } catch (InterruptedException e) {
               // An interrupt ends the loop with the interrupt flag restored but without marking a
               // crash, so the world shuts down as after a normal stop.
               Thread.currentThread().interrupt();
               break;
            }
         }
      }

      // Reached on every exit from the loop, so a crashed world is still saved and closed.
      this.shutdownOnThread();
   }

   /**
    * Saves what is dirty, closes the storage and removes every chunk and entity, on the world thread.
    */
   private void shutdownOnThread() {
      try {
         // Tasks are drained before and after saveAll so that work queued for the world thread,
         // including what the saves hand back, runs before the stores shut down.
         this.consumeTaskQueue();
         this.chunkStore.saveAll();
         this.consumeTaskQueue();
         this.chunkStore.shutdown();
         this.entityStore.getStore().shutdown();
         if (this.storageProvider != null && this.storageData != null) {
            this.storageProvider.close(this.storageData, this.chunkStore.getStore());
         }
      } catch (Throwable t) {
         // A failure while saving or closing is logged, and the finally block still closes the
         // queue and completes stopped.
         this.logger.at(Level.SEVERE).withCause(t).log("Failed to shut down world %s", this.name);
      } finally {
         // The drain repeats until the queue is empty under its monitor; execute adds under the
         // same monitor, so a task added during a pass runs in the next one and none can be added
         // once tasksClosed is set.
         while (true) {
            this.consumeTaskQueue();
            synchronized (this.tasks) {
               if (this.tasks.isEmpty()) {
                  this.tasksClosed = true;
                  break;
               }
            }
         }

         // Completing stopped runs the stop hook from Universe.loadWorld on this thread, which
         // unregisters the world and fires RemoveWorldEvent.
         this.stopped.complete(null);
      }
   }

   /**
    * True when the world stopped because its tick failed.
    */
   public boolean isCrashed() {
      return this.crashed;
   }

   /**
    * Completes once the world is saved and closed, whatever stopped it.
    */
   @Nonnull
   public CompletableFuture<Void> whenStopped() {
      return this.stopped;
   }

   /**
    * Stops the world thread; the future completes once the world is saved and closed.
    */
   @Nonnull
   public CompletableFuture<Void> stop() {
      // Only sets the flag; the loop sees it at its next check, after the current iteration and
      // its sleep.
      this.stopping = true;
      // A world that never got a thread has nothing to save, so its stop completes at once.
      if (this.thread == null) {
         this.stopped.complete(null);
      }

      return this.stopped;
   }
}
