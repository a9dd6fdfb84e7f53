/*
 * Keeps the set of active global world-event ids, saves it as a universe resource, and replays
 * start and stop actions in every world. add and remove change the set and queue a task. A runner
 * scheduled by startup drains that queue on a fixed period, and each task hands the real work to
 * each world's own executor. One StampedLock guards both the id set and the task queue, and the
 * static helpers reach the single instance through get.
 */
package com.hypixel.hytale.builtin.adventure.worldevents;

import com.hypixel.hytale.builtin.adventure.worldevents.action.EventStartAction;
import com.hypixel.hytale.builtin.adventure.worldevents.action.EventStopAction;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.logger.sentry.SkipSentryException;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectList;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectSet;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.StampedLock;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public final class GlobalWorldEventManager {
  public static final String ID = "GlobalWorldEvents";
  
  /**
   * Only the active ids are encoded under "Events", not the queued tasks. Decoding goes through
   * setActiveIds, which replaces the whole set.
   */
  public static final BuilderCodec<GlobalWorldEventManager> CODEC = BuilderCodec.builder(GlobalWorldEventManager.class, GlobalWorldEventManager::new)
    .append(new KeyedCodec<>("Events", new ArrayCodec(Codec.UUID_STRING, UUID[]::new)), GlobalWorldEventManager::setActiveIds, GlobalWorldEventManager::activeIds)
    .documentation("The ids of the active global world-events.")
    .add()
    .build();
  
  @Nonnull
  private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
  
  private static final long TASK_DELAY_MS = 1000L;
  
  private static final long TASK_INTERVAL_MS = 500L;
  
  @Nonnull
  private final StampedLock lock = new StampedLock();
  
  @Nonnull
  private final ObjectSet<UUID> events = new ObjectOpenHashSet<>();
  
  /**
   * Holds pending world actions, which are appended under the write lock, then run and cleared by
   * runTasks.
   */
  @Nonnull
  private final ObjectList<Runnable> tasks = new ObjectArrayList<>();
  
  /**
   * Holds the scheduled runner, or null when stopped. The atomic swaps in startup and shutdown
   * keep at most one runner alive.
   */
  @Nonnull
  private final AtomicReference<ScheduledFuture<?>> taskRunner = new AtomicReference<>();
  
  public void clear() {
    long stamp = this.lock.writeLock();
    try {
      this.events.clear();
      this.tasks.clear();
    } finally {
      this.lock.unlockWrite(stamp);
    } 
  }
  
  /**
   * The read-locked check returns early for a known id without taking the exclusive lock. The lock
   * is released before the write lock is taken, so the add is checked again. This way, when two
   * callers race with the same id, only one start task is queued.
   */
  public boolean add(@Nonnull UUID eventUuid) {
    long optimisticStamp = this.lock.readLock();
    try {
      if (this.events.contains(eventUuid))
        return false; 
    } finally {
      this.lock.unlockRead(optimisticStamp);
    } 
    long stamp = this.lock.writeLock();
    try {
      if (!this.events.add(eventUuid))
        return false; 
      // The start runs later from runTasks, not on the caller's thread.
      this.tasks.add(() -> startEventInAllWorlds(eventUuid));
      return true;
    } finally {
      this.lock.unlockWrite(stamp);
    } 
  }
  
  public boolean contains(@Nonnull UUID eventUuid) {
    long optimisticStamp = this.lock.readLock();
    try {
      return this.events.contains(eventUuid);
    } finally {
      this.lock.unlockRead(optimisticStamp);
    } 
  }
  
  public int activeCount() {
    long optimisticStamp = this.lock.readLock();
    try {
      return this.events.size();
    } finally {
      this.lock.unlockRead(optimisticStamp);
    } 
  }
  
  /**
   * Copies the ids under the read lock and sorts them outside it, so the encoded order is by UUID
   * rather than by hash order.
   */
  @Nonnull
  public UUID[] activeIds() {
    UUID[] events;
    long optimisticStamp = this.lock.readLock();
    try {
      events = this.events.toArray(UUID[]::new);
    } finally {
      this.lock.unlockRead(optimisticStamp);
    } 
    Arrays.sort(events);
    return events;
  }
  
  /**
   * Mirrors add: the second check under the write lock ensures only the caller that actually
   * removed the id queues a stop task.
   */
  public boolean remove(@Nonnull UUID eventUuid) {
    long optimisticStamp = this.lock.readLock();
    try {
      if (!this.events.contains(eventUuid))
        return false; 
    } finally {
      this.lock.unlockRead(optimisticStamp);
    } 
    long stamp = this.lock.writeLock();
    try {
      if (!this.events.remove(eventUuid))
        return false; 
      this.tasks.add(() -> stopEventInAllWorlds(eventUuid));
      return true;
    } finally {
      this.lock.unlockWrite(stamp);
    } 
  }
  
  /**
   * Starts, in the given store, every record whose id is currently active, skipping records with a
   * null id. Nothing is queued, so the starts happen on the caller's thread while the read lock is
   * held.
   */
  public void start(@Nonnull Store<EntityStore> store, @Nonnull WorldEventRecord[] events) {
    long optimisticStamp = this.lock.readLock();
    try {
      for (WorldEventRecord event : events) {
        if (event.id() != null && this.events.contains(event.id()))
          EventStartAction.startEvent(store, event); 
      } 
    } finally {
      this.lock.unlockRead(optimisticStamp);
    } 
  }
  
  /**
   * Asks the universe to save this resource without waiting for the result. A failure is only
   * logged, wrapped in SkipSentryException.
   */
  public void flush() {
    Universe.get().flushResource(WorldEventsPlugin.get().getGlobalEventsResourceType()).whenComplete((ignore, throwable) -> {
          if (throwable != null) {
            LOGGER.atSevere().withCause(new SkipSentryException(throwable)).log("Failed to save global world-events");
          } else {
            LOGGER.atFine().log("Saved global world-events");
          } 
        });
  }
  
  /**
   * Replaces the whole set: a null array leaves it empty, and null entries are dropped. No tasks
   * are queued here.
   */
  private void setActiveIds(@Nullable UUID[] ids) {
    long stamp = this.lock.writeLock();
    try {
      this.events.clear();
      if (ids == null)
        return; 
      for (UUID id : ids) {
        if (id != null)
          this.events.add(id); 
      } 
    } finally {
      this.lock.unlockWrite(stamp);
    } 
  }
  
  /**
   * If a runner already exists, the old runner is kept, so repeated calls do not stack schedules.
   * The first run comes after 1000 ms and then repeats every 500 ms.
   */
  public void startup() {
    this.taskRunner.updateAndGet(runner -> {
          if (runner != null)
            return runner; 
          return WorldEventsPlugin.get().getTaskRegistry().scheduleAtFixedRate(this::runTasks, 1000L, 500L, TimeUnit.MILLISECONDS);
        });
  }
  
  /**
   * Cancels without interrupting a run in progress. Queued tasks stay in the list and are run
   * after the next startup.
   */
  public void shutdown() {
    ScheduledFuture<?> runner = this.taskRunner.getAndSet(null);
    if (runner == null)
      return; 
    runner.cancel(false);
  }
  
  /**
   * The emptiness check is made without the lock, so idle ticks skip the write lock. Tasks run
   * while the write lock is held, so add, remove and the schedule helpers wait until the batch
   * finishes. The queued lambdas only call startEventInAllWorlds or stopEventInAllWorlds, which
   * pass work on to world executors.
   */
  private void runTasks() {
    if (this.tasks.isEmpty())
      return; 
    long stamp = this.lock.writeLock();
    try {
      for (int i = 0; i < this.tasks.size(); i++)
        this.tasks.get(i).run(); 
      this.tasks.clear();
    } finally {
      this.lock.unlockWrite(stamp);
    } 
  }
  
  @Nonnull
  public static GlobalWorldEventManager get() {
    return Universe.get().getResource(WorldEventsPlugin.get().getGlobalEventsResourceType());
  }
  
  /**
   * Adds the id and saves the set only when the id was new. For an id that is already active, it
   * returns false with nothing queued or saved.
   */
  public static boolean startEvent(@Nonnull UUID eventId) {
    GlobalWorldEventManager manager = get();
    if (manager.add(eventId)) {
      manager.flush();
      return true;
    } 
    return false;
  }
  
  /**
   * Works like startEvent for removal: an unknown id returns false, with no stop task and no save.
   */
  public static boolean stopEvent(@Nonnull UUID eventId) {
    GlobalWorldEventManager manager = get();
    if (manager.remove(eventId)) {
      manager.flush();
      return true;
    } 
    return false;
  }
  
  /**
   * Unlike add, this neither changes the set nor saves it; it only queues another start. An id
   * that is not active is ignored.
   */
  public static void scheduleStartEventInAllWorlds(@Nonnull UUID eventId) {
    GlobalWorldEventManager manager = get();
    long stamp = manager.lock.writeLock();
    try {
      if (!manager.events.contains(eventId))
        return; 
      manager.tasks.add(() -> startEventInAllWorlds(eventId));
    } finally {
      manager.lock.unlockWrite(stamp);
    } 
  }
  
  public static void scheduleRestartEventInAllWorlds(@Nonnull UUID eventId) {
    GlobalWorldEventManager manager = get();
    long stamp = manager.lock.writeLock();
    try {
      if (!manager.events.contains(eventId))
        return; 
      // Stop and start share one task, so each world is handed the stop before the start.
      manager.tasks.add(() -> {
            stopEventInAllWorlds(eventId);
            startEventInAllWorlds(eventId);
          });
    } finally {
      manager.lock.unlockWrite(stamp);
    } 
  }
  
  /**
   * For each world whose gameplay config has a WorldEventsConfig, finds the first global record
   * with this id and runs its start with the world as the executor. Worlds without a config or a
   * matching record are skipped. The break means a duplicate record in one world starts only once.
   */
  private static void startEventInAllWorlds(@Nonnull UUID eventId) {
    LOGGER.atFine().log("Starting global world-event: %s", eventId);
    for (World world : Universe.get().getWorlds().values()) {
      WorldEventsConfig config = world.getGameplayConfig().getPluginConfig().get(WorldEventsConfig.class);
      if (config == null)
        continue; 
      for (WorldEventRecord event : config.globalEvents) {
        if (event.id() != null && event.id().equals(eventId)) {
          Store<EntityStore> store = world.getEntityStore().getStore();
          CompletableFuture.runAsync(() -> EventStartAction.startEvent(store, event), world);
          break;
        } 
      } 
    } 
  }
  
  private static void stopEventInAllWorlds(@Nonnull UUID eventId) {
    LOGGER.atFine().log("Stopping global world-event: %s", eventId);
    for (World world : Universe.get().getWorlds().values()) {
      WorldEventsConfig config = world.getGameplayConfig().getPluginConfig().get(WorldEventsConfig.class);
      if (config == null)
        continue; 
      for (WorldEventRecord event : config.globalEvents) {
        if (event.id() != null && event.id().equals(eventId)) {
          Store<EntityStore> store = world.getEntityStore().getStore();
          // The stop matches running events by comparing each event's uuid field with the record
          // id.
          CompletableFuture.runAsync(() -> EventStopAction.stopEvent(store, event.id(), (e, id) -> e.uuid.equals(id)), world);
          break;
        } 
      } 
    } 
  }
}
