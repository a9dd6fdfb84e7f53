/*
 * Keeps the registry of chunk columns and cubic sections inside one ChunkStore and turns requests
 * for them into shared asynchronous futures. A request for a column or a section finds or creates
 * its LoadState. It then appends load, generate and ticking steps to that state's future,
 * according to its flag bits, so concurrent callers share one chain. Stages up to pre-load run on
 * worker threads, and stages that add entities run on the world executor. Resident references,
 * failure backoff, absent-section marks, heightmap and lighting hooks, and legacy column migration
 * all hang off the same states. The grid must be added to a store before requests do anything, and
 * removal from the store disposes it for good.
 */
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.fastutil.longs.Long2ObjectConcurrentHashMap;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.common.collection.Flags;
import com.hypixel.hytale.common.util.FormatUtil;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Resource;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemType;
import com.hypixel.hytale.event.IEventDispatcher;
import com.hypixel.hytale.math.data.Int3ObjectOpenHashMap;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.modules.LegacyModule;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.migrations.ChunkColumnSplitterSystem;
import com.hypixel.hytale.server.core.modules.migrations.MigrationModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldProvider;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.ChunkColumn;
import com.hypixel.hytale.server.core.universe.world.chunk.ChunkFlag;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.heightmap.HeightmapColumn;
import com.hypixel.hytale.server.core.universe.world.chunk.heightmap.HeightmapSystems;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.ChunkSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.EntitySection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.PendingSpawnSection;
import com.hypixel.hytale.server.core.universe.world.events.ChunkPreLoadProcessEvent;
import com.hypixel.hytale.server.core.universe.world.events.ChunkSectionPreLoadProcessEvent;
import com.hypixel.hytale.server.core.universe.world.storage.component.ChunkSavingSystems;
import com.hypixel.hytale.server.core.universe.world.storage.provider.IChunkStorageProvider;
import com.hypixel.hytale.server.core.universe.world.worldgen.GenerationContext;
import com.hypixel.hytale.server.core.universe.world.worldgen.IWorldGen;
import com.hypixel.hytale.server.core.work.WorkItem;
import com.hypixel.hytale.server.core.work.WorkScope;
import com.hypixel.hytale.sneakythrow.SneakyThrow;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMaps;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.StampedLock;
import java.util.function.Function;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Stored as a component on a ChunkStore entity and also reachable as the store's external data;
 * sections and columns it adds become children of that entity through entityReference.
 */
public class ChunkGrid implements Component<ChunkStore>, WorldProvider {
   /**
    * getNetworkId compares against the -1 sentinel below, and isMainChunkGrid compares against
    * this 0; openGenerationScope uses it to leave the main grid's scope name without a grid
    * suffix.
    */
   public static final int MAIN_CHUNK_GRID_NETWORK_ID = 0;
   private static final int UNASSIGNED_NETWORK_ID = -1;

   public static ComponentType<ChunkStore, ChunkGrid> getComponentType() {
      return LegacyModule.get().getChunkGridComponentType();
   }

   /**
    * Resolves the grid that owns an entity. An entity with no parent belongs directly to the
    * store, whose external data is its grid; otherwise the grid is the ChunkGrid component on the
    * parent entity.
    */
   @Nullable
   public static ChunkGrid getParentChunkGrid(
      @Nonnull ComponentAccessor<ChunkStore> componentAccessor, @Nonnull Ref<ChunkStore> reference
   ) {
      Ref<ChunkStore> parentReference = componentAccessor.getParent(reference);
      return parentReference == null
         ? componentAccessor.getExternalData()
         : componentAccessor.getComponent(parentReference, getComponentType());
   }

   /**
    * Caps the failure backoff. The wait after a failure is failedCounter squared times
    * FAILURE_BACKOFF_NANOS, for example 3 failures give 9 ms, and from 100 failures on the 10 s
    * cap applies.
    */
   public static final long MAX_FAILURE_BACKOFF_NANOS = TimeUnit.SECONDS.toNanos(10L);
   public static final long FAILURE_BACKOFF_NANOS = TimeUnit.MILLISECONDS.toNanos(1L);
   public static final int KILL_PLANE_Y = -32;
   private static final long SAVING_LOCKED_RETRY_MILLIS = 100L;
   private static final String GENERATION_SCOPE_PREFIX = "Chunks-";
   @Nonnull
   protected final World world;
   @Nonnull
   protected final Long2ObjectConcurrentHashMap<ChunkGrid.ChunkLoadState> chunks = new Long2ObjectConcurrentHashMap<>(true, ChunkUtil.NOT_FOUND);
   /**
    * Guards chunkSections, whose map type is not concurrent. Per-section locks are taken before
    * this lock when both are held, never the other way round, which keeps removeSection,
    * clearOnEmptySectionResult and getChunkSectionReferenceAsync from deadlocking each other.
    */
   private final StampedLock lock = new StampedLock();
   private final Int3ObjectOpenHashMap<ChunkGrid.LoadState> chunkSections = new Int3ObjectOpenHashMap<>();
   /**
    * Queues of pending generation work keyed by column index and by section position; setPriority
    * and refresh re-rank queued work through the two priority functions below.
    */
   private final GenerationRequests<Long> columnRequests = new GenerationRequests<>();
   private final GenerationRequests<ChunkGrid.SectionPosition> sectionRequests = new GenerationRequests<>();
   private final GenerationRequests.Priority<Long> columnPriority = this::fetchColumnPriority;
   private final GenerationRequests.Priority<ChunkGrid.SectionPosition> sectionPriority = position -> this.fetchSectionPriority(
         position.x(), position.y(), position.z()
      );
   /**
    * Set by openGenerationScope and nulled by stopGeneration; markSectionAbsent treats null as
    * "generation stopped" and records nothing.
    */
   @Nullable
   private volatile WorkScope generationScope;
   /**
    * Counter advanced by pollAbsentSections on the ticking thread; absent marks remember the value
    * at which they were last kept, and age out by comparing against it.
    */
   private volatile int absentPollStamp;
   /**
    * Columns holding at least one absent mark. markAbsent adds a column on its first mark, and
    * clearAllAbsent and ageAbsent remove it, so pollAbsentSections visits only columns that have
    * marks.
    */
   private final Set<ChunkGrid.ChunkLoadState> absentColumns = ConcurrentHashMap.newKeySet();
   protected final AtomicInteger totalGeneratedChunksCount = new AtomicInteger();
   protected final AtomicInteger totalLoadedChunksCount = new AtomicInteger();
   /**
    * Guards generator and the swap of generatorLoaded; readers hold it only while picking the
    * generator and submitting work, not while generation itself runs.
    */
   private final StampedLock generatorLock = new StampedLock();
   protected Store<ChunkStore> store;
   @Nullable
   private IChunkLoader loader;
   @Nullable
   private IWorldGen generator;
   @Nonnull
   private CompletableFuture<Void> generatorLoaded = new CompletableFuture<>();
   @Nullable
   private Ref<ChunkStore> entityReference;
   @Nullable
   private final ChunkGridBounds bounds;
   @Nullable
   private Ref<EntityStore> attachedEntityReference;
   protected int networkId = -1;
   /**
    * Volatile so worker stages see disposal without a lock; isStoreShutdown reads it to make
    * in-flight pipelines yield null.
    */
   private volatile boolean disposed;

   public ChunkGrid(@Nonnull World world, @Nullable ChunkGridBounds bounds) {
      this.world = world;
      this.bounds = bounds;
   }

   @Nullable
   public ChunkGridBounds getBounds() {
      return this.bounds;
   }

   /**
    * Throws while the grid is not in a store, since networkId is only set by onAddedToStore and
    * reset to -1 by onRemovedFromStore.
    */
   public int getNetworkId() {
      if (this.networkId == -1) {
         throw new RuntimeException("Cannot get ChunkGrid network ID before it is assigned!");
      } else {
         return this.networkId;
      }
   }

   public boolean isMainChunkGrid() {
      return this.networkId == 0;
   }

   /**
    * Must run before any chunk request: until store is set, isStoreShutdown reports true and
    * getChunkReferenceAsync completes with null. It also opens the work scope that generation
    * submits into.
    */
   public void onAddedToStore(@Nonnull Ref<ChunkStore> reference, int networkId) {
      this.entityReference = reference;
      this.store = reference.getStore();
      this.networkId = networkId;
      this.openGenerationScope();
   }

   @Nullable
   public Ref<EntityStore> getAttachedEntityReference() {
      return this.attachedEntityReference;
   }

   public void setAttachedEntityReference(@Nullable Ref<EntityStore> ref) {
      this.attachedEntityReference = ref;
   }

   /**
    * disposed is set first so stages still in flight see isStoreShutdown and produce null instead
    * of adding entities. Generation stops before the maps are cleared, and the section map is
    * cleared under its write lock because it is not concurrent.
    */
   public void onRemovedFromStore() {
      this.disposed = true;
      this.stopGeneration();
      this.entityReference = null;
      this.attachedEntityReference = null;
      this.networkId = -1;
      this.chunks.clear();
      long stamp = this.lock.writeLock();

      try {
         this.chunkSections.clear();
      } finally {
         this.lock.unlockWrite(stamp);
      }
   }

   public boolean isDisposed() {
      return this.disposed;
   }

   /**
    * True once disposed, before onAddedToStore has set a store, or after the store shuts down;
    * loading and generation stages check it before doing work.
    */
   private boolean isStoreShutdown() {
      return this.disposed || this.store == null || this.store.isShutdown();
   }

   @Nonnull
   public Store<ChunkStore> getStore() {
      return this.store;
   }

   @Nonnull
   @Override
   public World getWorld() {
      return this.world;
   }

   @Nullable
   public IChunkLoader getLoader() {
      return this.loader;
   }

   /**
    * Callers test the result with instanceof, so the null returned here makes them skip the
    * section-saving steps in tryMigrateColumn and preLoadChunkAsync.
    */
   @Nullable
   public IChunkSaver getSaver() {
      return null;
   }

   public boolean canContainColumn(int x, int z) {
      return this.bounds == null || this.bounds.canContainColumn(x, z);
   }

   /**
    * A section is refused when the bounds exclude it or when its column has marked that y as
    * absent, so getChunkSectionReferenceAsync completes with null for known-empty sections without
    * loading anything.
    */
   public boolean canContainSection(int x, int y, int z) {
      if (this.bounds != null && !this.bounds.canContainSection(x, y, z)) {
         return false;
      } else {
         ChunkGrid.ChunkLoadState columnState = this.chunks.get(ChunkUtil.indexChunk(x, z));
         return columnState == null || !columnState.isAbsent(y);
      }
   }

   /**
    * Ticking thread only. Advancing the stamp by pollCount before visiting the columns lets each
    * column refresh the marks inside some view and then age the rest. A mark that no view covers
    * for 15 stamps is dropped, so with pollCount 1 per call it survives 15 calls.
    */
   public void pollAbsentSections(@Nonnull List<ViewSphere> views, int pollCount) {
      this.world.debugAssertInTickingThread();
      int stamp = this.absentPollStamp += pollCount;

      for (ChunkGrid.ChunkLoadState columnState : this.absentColumns) {
         columnState.pollAbsent(views, stamp, 15, this.absentColumns);
      }
   }

   @Nullable
   public IWorldGen getGenerator() {
      long stamp = this.generatorLock.readLock();

      IWorldGen current;
      try {
         current = this.generator;
      } finally {
         this.generatorLock.unlockRead(stamp);
      }

      return current;
   }

   public boolean supportsCubicSections() {
      if (!(this.getLoader() instanceof IChunkLoader.Cubic)) {
         return false;
      } else {
         long stamp = this.generatorLock.readLock();

         boolean cubic;
         try {
            cubic = this.generator instanceof IWorldGen.Cubic;
         } finally {
            this.generatorLock.unlockRead(stamp);
         }

         return cubic;
      }
   }

   public void shutdownGenerator() {
      this.setGenerator(null);
   }

   /**
    * Shuts down the previous generator and resets the generated count under the write lock. Only a
    * non-null generator completes generatorLoaded, so setting null leaves waiting generation
    * parked until the next generator is set.
    */
   public void setGenerator(@Nullable IWorldGen generator) {
      long stamp = this.generatorLock.writeLock();

      try {
         if (this.generator != null) {
            this.generator.shutdown();
         }

         this.totalGeneratedChunksCount.set(0);
         this.generator = generator;
         if (generator != null) {
            this.generatorLoaded.complete(null);
            this.generatorLoaded = new CompletableFuture<>();
         }
      } finally {
         this.generatorLock.unlockWrite(stamp);
      }
   }

   /**
    * A read-only view over the live key set, so it changes as columns load and unload rather than
    * being a snapshot.
    */
   @Nonnull
   public LongSet getChunkIndexes() {
      return LongSets.unmodifiable(this.chunks.keySet());
   }

   public int getLoadedChunksCount() {
      return this.chunks.size();
   }

   public int getTotalGeneratedChunksCount() {
      return this.totalGeneratedChunksCount.get();
   }

   public int getTotalLoadedChunksCount() {
      return this.totalLoadedChunksCount.get();
   }

   /**
    * Pumps the world's task queue on each pass because post-load stages run on the world executor;
    * called from the world thread without pumping, those futures would never finish. The scan
    * stops at the first unfinished future, and the loop gives up after 5 seconds (5000000000 ns)
    * even if loads remain.
    */
   public void waitForLoadingChunks() {
      long start = System.nanoTime();

      boolean hasLoadingChunks;
      do {
         this.world.consumeTaskQueue();
         Thread.yield();
         hasLoadingChunks = false;

         for (Long2ObjectMap.Entry<ChunkGrid.ChunkLoadState> entry : this.chunks.long2ObjectEntrySet()) {
            ChunkGrid.ChunkLoadState chunkState = entry.getValue();
            long stamp = chunkState.lock.readLock();

            try {
               CompletableFuture<Ref<ChunkStore>> future = chunkState.future;
               if (future != null && !future.isDone()) {
                  hasLoadingChunks = true;
                  break;
               }
            } finally {
               chunkState.lock.unlockRead(stamp);
            }
         }
      } while (hasLoadingChunks && System.nanoTime() - start <= 5000000000L);

      this.world.consumeTaskQueue();
   }

   /**
    * Reached only from postLoadChunk on the ticking thread, after the state for this column was
    * created by getChunkReferenceAsync, which is why a missing state or future is an error. A
    * resident reference means the column is being replaced, for example after a request with flag
    * bit 8.
    */
   @Nonnull
   private Ref<ChunkStore> add(@Nonnull Holder<ChunkStore> holder) {
      this.world.debugAssertInTickingThread();
      WorldChunk worldChunkComponent = holder.getComponent(WorldChunk.getComponentType());

      assert worldChunkComponent != null;

      assert this.canContainColumn(worldChunkComponent.getX(), worldChunkComponent.getZ())
         : "Column " + worldChunkComponent.getX() + ", " + worldChunkComponent.getZ() + " is outside its chunk grid";

      ChunkGrid.ChunkLoadState chunkState = this.chunks.get(worldChunkComponent.getIndex());
      if (chunkState == null) {
         throw new IllegalStateException("Expected the ChunkLoadState to exist!");
      } else {
         Ref<ChunkStore> oldReference = null;
         long stamp = chunkState.lock.writeLock();

         try {
            if (chunkState.future == null) {
               throw new IllegalStateException("Expected the ChunkLoadState to have a future!");
            }

            // The old reference is taken out under the state lock but removed after it is
            // released, because removing sections and entities calls back into this grid.
            if (chunkState.reference != null) {
               oldReference = chunkState.reference;
               chunkState.reference = null;
            }
         } finally {
            chunkState.lock.unlockWrite(stamp);
         }

         if (oldReference != null) {
            int chunkX = worldChunkComponent.getX();
            int chunkZ = worldChunkComponent.getZ();
            // Section references are collected under the grid read lock and removed afterwards,
            // since removeSection takes the grid write lock and StampedLock is not reentrant.
            ObjectArrayList<Ref<ChunkStore>> cubicSectionRefs = new ObjectArrayList<>();
            long sectionStamp = this.lock.readLock();

            try {
               this.chunkSections.forEach((x, y, z, state) -> {
                  if (x == chunkX && z == chunkZ) {
                     Ref<ChunkStore> sectionRef = state.reference;
                     if (sectionRef != null && sectionRef.isValid()) {
                        cubicSectionRefs.add(sectionRef);
                     }
                  }
               });
            } finally {
               this.lock.unlockRead(sectionStamp);
            }

            for (int i = 0; i < cubicSectionRefs.size(); i++) {
               this.removeSection(cubicSectionRefs.get(i), RemoveReason.REMOVE);
            }

            chunkState.clearAllAbsent(this.absentColumns);
            this.store.ensureComponent(oldReference, ChunkStore.REGISTRY.getNonTickingComponentType());
            this.store.removeEntity(oldReference, RemoveReason.REMOVE);
            // removeSection decrements loadedSectionCount once per section, so after all sections
            // of the old column are gone the count must be zero; anything else means a section was
            // added for this column outside this grid's bookkeeping.
            int remaining = chunkState.loadedSectionCount.get();
            if (remaining != 0) {
               throw new IllegalStateException(
                  "Expected loadedSectionCount == 0 after column replacement at "
                     + worldChunkComponent.getX()
                     + ", "
                     + worldChunkComponent.getZ()
                     + ", got "
                     + remaining
               );
            }

            // Only the main grid tells the world's notification handler, so an in-place
            // replacement is pushed out as a changed chunk.
            if (this.isMainChunkGrid()) {
               this.world.getNotificationHandler().updateChunk(worldChunkComponent.getIndex());
            }
         }

         // Every added column carries a ChunkColumn, which parkLegacySection and the section load
         // path read for parked section holders.
         holder.ensureAndGetComponent(ChunkColumn.getComponentType());
         Ref<ChunkStore> ref = this.store.addEntity(holder, AddReason.SPAWN, this.entityReference);
         if (ref == null) {
            throw new UnsupportedOperationException("Unable to add the chunk to the world!");
         } else {
            // NEEDS_FORMAT_REWRITE is set by tryMigrateColumn; it is turned into a needs-saving
            // mark so the migrated column is written once in its new form, then cleared so it is
            // not rewritten again.
            boolean needsFormatRewrite = worldChunkComponent.is(ChunkFlag.NEEDS_FORMAT_REWRITE);
            if (needsFormatRewrite) {
               worldChunkComponent.markNeedsSaving();
               worldChunkComponent.setFlag(ChunkFlag.NEEDS_FORMAT_REWRITE, false);
            }

            // Publishing the reference, clearing the future and zeroing flags makes the column
            // resident and idle, so later requests take the resident shortcut. It also resets the
            // failure history, so the next failure starts its backoff at 1 ms.
            stamp = chunkState.lock.writeLock();

            try {
               chunkState.reference = ref;
               chunkState.flags = 0;
               chunkState.future = null;
               chunkState.throwable = null;
               chunkState.failedWhen = 0L;
               chunkState.failedCounter = 0;
               return ref;
            } finally {
               chunkState.lock.unlockWrite(stamp);
            }
         }
      }
   }

   /**
    * Ticking thread only; the column must already have lost all its sections, otherwise the count
    * check throws. The state stays in the map while a future is in flight, so a pending request
    * still finds and completes it.
    */
   public void remove(@Nonnull Ref<ChunkStore> reference, @Nonnull RemoveReason reason) {
      this.world.debugAssertInTickingThread();
      WorldChunk worldChunkComponent = this.store.getComponent(reference, WorldChunk.getComponentType());

      assert worldChunkComponent != null;

      long index = worldChunkComponent.getIndex();
      ChunkGrid.ChunkLoadState chunkState = this.chunks.get(index);
      long stamp = chunkState.lock.writeLock();

      try {
         this.store.ensureComponent(reference, ChunkStore.REGISTRY.getNonTickingComponentType());
         this.store.removeEntity(reference, reason);
         chunkState.reference = null;
         chunkState.clearAllAbsent(this.absentColumns);
         if (chunkState.future == null) {
            this.chunks.remove(index, chunkState);
         }

         int remaining = chunkState.loadedSectionCount.get();
         if (remaining != 0) {
            throw new IllegalStateException(
               "Expected loadedSectionCount == 0 after column unload at "
                  + worldChunkComponent.getX()
                  + ", "
                  + worldChunkComponent.getZ()
                  + ", got "
                  + remaining
            );
         }
      } finally {
         chunkState.lock.unlockWrite(stamp);
      }
   }

   /**
    * Ticking thread only. Removes the section entity, drops its state from the map, and then
    * updates the column's counters, range, heightmap and, for legacy storage, its parked holders.
    */
   public void removeSection(@Nonnull Ref<ChunkStore> sectionRef, @Nonnull RemoveReason reason) {
      this.world.debugAssertInTickingThread();
      ChunkSection section = this.store.getComponent(sectionRef, ChunkSection.getComponentType());

      assert section != null;

      int sectionX = section.getX();
      int sectionY = section.getY();
      int sectionZ = section.getZ();
      this.store.ensureComponent(sectionRef, ChunkStore.REGISTRY.getNonTickingComponentType());
      long readStamp = this.lock.readLock();

      ChunkGrid.LoadState sectionState;
      try {
         sectionState = this.chunkSections.get(sectionX, sectionY, sectionZ);
      } finally {
         this.lock.unlockRead(readStamp);
      }

      // A section with no state entry, such as one added while its entry was cleared, is still
      // removed as an entity; only the map bookkeeping is skipped.
      Holder<ChunkStore> removed;
      if (sectionState == null) {
         removed = this.store.removeEntity(sectionRef, reason);
      } else {
         long stamp = sectionState.lock.writeLock();

         try {
            removed = this.store.removeEntity(sectionRef, reason);
            sectionState.reference = null;
            // The grid write lock is taken inside the section lock, keeping the section-then-grid
            // lock order used across this class.
            long sectionStamp = this.lock.writeLock();

            try {
               assert sectionState.future == null
                  : "removeSection raced an in-flight section load at " + sectionX + ", " + sectionY + ", " + sectionZ;

               this.chunkSections.remove(sectionX, sectionY, sectionZ);
            } finally {
               this.lock.unlockWrite(sectionStamp);
            }
         } finally {
            sectionState.lock.unlockWrite(stamp);
         }
      }

      // Column bookkeeping runs after the map entry is gone, so narrowSectionRange no longer
      // counts this y as resident.
      ChunkGrid.ChunkLoadState columnState = this.chunks.get(ChunkUtil.indexChunk(sectionX, sectionZ));
      if (columnState != null) {
         columnState.loadedSectionCount.decrementAndGet();
         this.narrowSectionRange(columnState, sectionX, sectionY, sectionZ);
         Ref<ChunkStore> columnRef = columnState.reference;
         if (columnRef != null) {
            HeightmapColumn heightmap = this.store.getComponent(columnRef, HeightmapColumn.getComponentType());
            if (heightmap != null) {
               heightmap.unloadSection(sectionY);
            }

            // Legacy storage keeps sections 0 to 9 in the column's holder array, so an unload that
            // is not a full removal parks the removed holder there for a later load to reuse; a
            // cubic loader reloads sections by itself instead.
            if (reason != RemoveReason.REMOVE && sectionY >= 0 && sectionY < 10 && !(this.getLoader() instanceof IChunkLoader.Cubic)) {
               this.parkLegacySection(columnRef, sectionY, removed);
            }
         }
      }
   }

   // Keeps an unloaded legacy section on its column so a later section load can reuse it.
   private void parkLegacySection(@Nonnull Ref<ChunkStore> columnRef, int sectionY, @Nonnull Holder<ChunkStore> section) {
      ChunkColumn chunkColumn = this.store.getComponent(columnRef, ChunkColumn.getComponentType());
      if (chunkColumn != null) {
         Holder<ChunkStore>[] holders = chunkColumn.getSectionHolders();
         // Arrays.copyOf keeps existing slots and pads with nulls, so an array of length 4 grows
         // to 10 with slots 4 to 9 empty before this y is stored.
         if (holders == null) {
            holders = new Holder[10];
            chunkColumn.putSectionHolders(holders);
         } else if (holders.length < 10) {
            holders = Arrays.copyOf(holders, 10);
            chunkColumn.putSectionHolders(holders);
         }

         holders[sectionY] = section;
      }
   }

   /**
    * Tries an optimistic read of the volatile reference first and falls back to a read lock only
    * if a writer intervened, so the common lookup takes no lock.
    */
   @Nullable
   public Ref<ChunkStore> getChunkReference(long index) {
      ChunkGrid.ChunkLoadState chunkState = this.chunks.get(index);
      if (chunkState == null) {
         return null;
      } else {
         long stamp = chunkState.lock.tryOptimisticRead();
         Ref<ChunkStore> reference = chunkState.reference;
         if (chunkState.lock.validate(stamp)) {
            return reference;
         } else {
            stamp = chunkState.lock.readLock();

            Ref<ChunkStore> lockedReference;
            try {
               lockedReference = chunkState.reference;
            } finally {
               chunkState.lock.unlockRead(stamp);
            }

            return lockedReference;
         }
      }
   }

   /**
    * Scans every section state in the grid, not just one column, so its cost grows with the total
    * number of tracked sections; only valid references of the asked column go into the fresh list.
    */
   @Nonnull
   public List<Ref<ChunkStore>> getLoadedSectionReferences(int chunkX, int chunkZ) {
      ObjectArrayList<Ref<ChunkStore>> references = new ObjectArrayList<>();
      long stamp = this.lock.readLock();

      try {
         this.chunkSections.forEach((x, y, z, state) -> {
            if (x == chunkX && z == chunkZ) {
               Ref<ChunkStore> reference = state.reference;
               if (reference != null && reference.isValid()) {
                  references.add(reference);
               }
            }
         });
      } finally {
         this.lock.unlockRead(stamp);
      }

      return references;
   }

   /**
    * Counts sections still loading as well as resident ones, so a column whose sections are in
    * flight reports true.
    */
   public boolean hasLoadedSections(long chunkIndex) {
      ChunkGrid.ChunkLoadState chunkState = this.chunks.get(chunkIndex);
      return chunkState != null && (chunkState.loadedSectionCount.get() > 0 || chunkState.loadingSectionCount.get() > 0);
   }

   /**
    * Only an edge of the range can change when a section leaves, so interior removals return at
    * once. For range 2 to 7 with 7 removed and 6 not resident but 5 resident, the highest becomes
    * 5. A column with nothing resident returns to the MAX_VALUE/MIN_VALUE sentinels that mean
    * empty.
    */
   private void narrowSectionRange(@Nonnull ChunkGrid.ChunkLoadState columnState, int x, int y, int z) {
      int lowest = columnState.lowestSectionY.get();
      int highest = columnState.highestSectionY.get();
      if (y == lowest || y == highest) {
         long stamp = this.lock.readLock();

         try {
            while (lowest <= highest && !this.isSectionResident(x, lowest, z)) {
               lowest++;
            }

            while (highest >= lowest && !this.isSectionResident(x, highest, z)) {
               highest--;
            }
         } finally {
            this.lock.unlockRead(stamp);
         }

         if (lowest > highest) {
            columnState.lowestSectionY.set(Integer.MAX_VALUE);
            columnState.highestSectionY.set(Integer.MIN_VALUE);
         } else {
            columnState.lowestSectionY.set(lowest);
            columnState.highestSectionY.set(highest);
         }
      }
   }

   /**
    * Caller holds the grid lock; a state that only has a future in flight has no reference yet and
    * does not count as resident.
    */
   private boolean isSectionResident(int x, int y, int z) {
      ChunkGrid.LoadState state = this.chunkSections.get(x, y, z);
      return state != null && state.reference != null;
   }

   /**
    * With the empty sentinel MAX_VALUE the anchor is returned unchanged; for anchor 3 and lowest
    * resident 1 the result is 1.
    */
   public int lowestLoadedSectionBelow(int x, int z, int anchorY) {
      ChunkGrid.ChunkLoadState chunkState = this.chunks.get(ChunkUtil.indexChunk(x, z));
      return chunkState == null ? anchorY : Math.min(anchorY, chunkState.lowestSectionY.get());
   }

   /**
    * With the empty sentinel MIN_VALUE the anchor is returned unchanged; for anchor 3 and highest
    * resident 6 the result is 6.
    */
   public int highestLoadedSectionAbove(int x, int z, int anchorY) {
      ChunkGrid.ChunkLoadState chunkState = this.chunks.get(ChunkUtil.indexChunk(x, z));
      return chunkState == null ? anchorY : Math.max(anchorY, chunkState.highestSectionY.get());
   }

   /**
    * Does not load anything; null means no state or a state whose load is still in flight.
    */
   @Nullable
   public Ref<ChunkStore> getChunkSectionReference(int x, int y, int z) {
      long sectionStamp = this.lock.readLock();

      ChunkGrid.LoadState chunkState;
      try {
         chunkState = this.chunkSections.get(x, y, z);
      } finally {
         this.lock.unlockRead(sectionStamp);
      }

      if (chunkState == null) {
         return null;
      } else {
         long stamp = chunkState.lock.tryOptimisticRead();
         Ref<ChunkStore> reference = chunkState.reference;
         if (chunkState.lock.validate(stamp)) {
            return reference;
         } else {
            stamp = chunkState.lock.readLock();

            Ref<ChunkStore> lockedReference;
            try {
               lockedReference = chunkState.reference;
            } finally {
               chunkState.lock.unlockRead(stamp);
            }

            return lockedReference;
         }
      }
   }

   @Nonnull
   public CompletableFuture<Ref<ChunkStore>> getChunkSectionReferenceAsync(int x, int y, int z) {
      return this.getChunkSectionReferenceAsync(x, y, z, 0);
   }

   /**
    * Bit 1 skips the load step and bit 2 skips generation, bit 4 makes the section ticking, bit 16
    * attaches a StillNeededGate to generation, bit 32 pins its priority at -1, and the sign bit
    * sends the ticking change through the world executor. Concurrent calls for one position share
    * one future; a later call only appends the steps its flags need that the running chain lacks.
    */
   @Nonnull
   public CompletableFuture<Ref<ChunkStore>> getChunkSectionReferenceAsync(int x, int y, int z, int flags) {
      // Out-of-bounds and absent-marked sections complete with null at once, with no state
      // created.
      if (!this.canContainSection(x, y, z)) {
         return CompletableFuture.completedFuture(null);
      } else if ((flags & 3) == 3) {
         // Neither loading nor generating: only report the current state.
         long sectionStamp = this.lock.readLock();

         ChunkGrid.LoadState chunkState;
         try {
            chunkState = this.chunkSections.get(x, y, z);
         } finally {
            this.lock.unlockRead(sectionStamp);
         }

         if (chunkState == null) {
            return CompletableFuture.completedFuture(null);
         } else {
            long stamp = chunkState.lock.tryOptimisticRead();
            Ref<ChunkStore> ref = chunkState.reference;
            if (chunkState.lock.validate(stamp) && ref != null) {
               return CompletableFuture.completedFuture(ref);
            } else {
               stamp = chunkState.lock.readLock();

               CompletableFuture<Ref<ChunkStore>> future;
               try {
                  if (chunkState.reference != null) {
                     return CompletableFuture.completedFuture(chunkState.reference);
                  }

                  if (chunkState.future == null) {
                     return CompletableFuture.completedFuture(null);
                  }

                  future = chunkState.future;
               } finally {
                  chunkState.lock.unlockRead(stamp);
               }

               return future;
            }
         }
      } else {
         // The write lock is needed to create the missing state; it is dropped before taking the
         // section lock to keep the section-then-grid lock order.
         long sectionStamp = this.lock.writeLock();

         ChunkGrid.LoadState chunkState;
         try {
            chunkState = this.chunkSections.get(x, y, z);
            if (chunkState == null) {
               this.chunkSections.put(x, y, z, chunkState = new ChunkGrid.LoadState());
            }
         } finally {
            this.lock.unlockWrite(sectionStamp);
         }

         ChunkGrid.LoadState finalChunkState = chunkState;
         long stamp = chunkState.lock.writeLock();
         // The state may have been dropped from the map while waiting for its lock.
         sectionStamp = this.lock.readLock();

         boolean dropped;
         try {
            dropped = this.chunkSections.get(x, y, z) != chunkState;
         } finally {
            this.lock.unlockRead(sectionStamp);
         }

         // The state was dropped by removeSection or clearOnEmptySectionResult while this call
         // waited for its lock; retrying creates or finds the current state.
         if (dropped) {
            chunkState.lock.unlockWrite(stamp);
            return this.getChunkSectionReferenceAsync(x, y, z, flags);
         } else {
            CompletableFuture<Ref<ChunkStore>> startedFuture = null;
            ChunkGrid.ChunkLoadState heldColumn = null;

            try {
               // While a recent failure is on backoff, callers get a failed future wrapping its
               // cause instead of starting another attempt.
               if (chunkState.checkAndResetBackoff()) {
                  return CompletableFuture.failedFuture(new RuntimeException("Chunk section failure backoff", chunkState.throwable));
               }

               // A resident, idle section is returned directly. If ticking is wanted, the state
               // lock is released first and stamp zeroed so the finally block does not unlock
               // twice; off the world thread, or with the sign bit set, the non-ticking marker is
               // removed on the world executor instead of inline.
               if (chunkState.future == null && chunkState.reference != null) {
                  Ref<ChunkStore> reference = chunkState.reference;
                  if ((flags & 4) != 0) {
                     chunkState.lock.unlockWrite(stamp);
                     stamp = 0L;
                     if (!this.world.isInThread() || (flags & -2147483648) != 0) {
                        return CompletableFuture.supplyAsync(() -> {
                           if (reference.isValid()) {
                              this.store.tryRemoveComponent(reference, ChunkStore.REGISTRY.getNonTickingComponentType());
                           }

                           return reference;
                        }, this.world);
                     }

                     if (reference.isValid()) {
                        this.store.tryRemoveComponent(reference, ChunkStore.REGISTRY.getNonTickingComponentType());
                     }

                     return CompletableFuture.completedFuture(reference);
                  }

                  return CompletableFuture.completedFuture(reference);
               }

               // May abandon an in-flight future whose gate refuses the join, in which case this
               // call counts as a new request below.
               chunkState.joinInFlight(flags);
               CompletableFuture<Ref<ChunkStore>> previousFuture = chunkState.future;
               // A new request's flags become the state's record of which steps its chain skipped;
               // later calls clear bits 1 and 2 as they append those steps.
               boolean isNew = previousFuture == null;
               if (isNew) {
                  chunkState.flags = flags;
                  chunkState.stillNeededGate = null;
               }

               if ((flags & 32) != 0) {
                  chunkState.flags |= 32;
               }

               // A repeat request can change who needs the section, so its queued generation is
               // re-ranked.
               if (!isNew) {
                  this.sectionRequests.setPriority(new ChunkGrid.SectionPosition(x, y, z), this.sectionPriority);
               }

               long columnIndex = ChunkUtil.indexChunk(x, z);
               if (isNew) {
                  // Sections start by awaiting their column with this call's flags plus the sign
                  // bit. The column's reference is then mapped to null so the next stages read
                  // null as "no section yet", and a column failure is recorded on the section
                  // state and rethrown.
                  chunkState.future = this.getChunkReferenceAsync(columnIndex, flags | -2147483648)
                     .thenApply(v -> (Ref<ChunkStore>)null)
                     .exceptionally(
                        throwable -> {
                           finalChunkState.fail(throwable);
                           throw SneakyThrow.sneakyThrow(throwable);
                        }
                     );
               }

               // The column counts this request as loading until the started future completes,
               // which hasLoadedSections reads; releaseColumnWhenDone in the finally block
               // releases it.
               ChunkGrid.ChunkLoadState column = this.chunks.get(columnIndex);
               if (column != null) {
                  column.loadingSectionCount.incrementAndGet();
                  heldColumn = column;
               }

               // The load step is added for a new chain, or when the running chain skipped loading
               // and this call wants it; clearing bit 1 records that loading is now part of the
               // chain.
               if ((isNew || (chunkState.flags & 1) != 0) && (flags & 1) == 0) {
                  if (!isNew) {
                     chunkState.flags &= -2;
                  }

                  chunkState.future = chunkState.future.thenCompose(v -> {
                     if (v != null) {
                        return CompletableFuture.completedFuture(v);
                     } else {
                        Holder<ChunkStore> result = null;
                        Ref<ChunkStore> column2 = this.getChunkReference(columnIndex);
                        if (column2 != null && column2.isValid()) {
                           ChunkColumn columnSections = column2.getStore().getComponentConcurrent(column2, ChunkColumn.getComponentType());
                           if (columnSections != null) {
                              Holder<ChunkStore>[] holders = columnSections.getSectionHolders();
                              // A holder parked on the column by parkLegacySection or by column
                              // generation is preferred over the cubic loader, and only y values
                              // inside the holder array are looked up.
                              if (holders != null && y >= 0 && y < holders.length) {
                                 result = holders[y];
                              }
                           }
                        }

                        CompletableFuture<Holder<ChunkStore>> future;
                        if (result == null && this.loader instanceof IChunkLoader.Cubic cubic) {
                           future = cubic.loadSectionHolder(x, y, z);
                        } else if (result != null) {
                           // A parked holder gets a fresh ChunkSection with no column reference;
                           // postLoadChunkSection later sets the reference via
                           // updateChunkColumnReference.
                           result.putComponent(ChunkSection.getComponentType(), new ChunkSection(null, x, y, z, false));
                           future = CompletableFuture.completedFuture(result);
                        } else {
                           future = null;
                        }

                        // With neither a parked holder nor a cubic loader the step yields null,
                        // which lets a following generation step run.
                        return future != null
                           ? future.thenApplyAsync(sectionHolder -> {
                              if (sectionHolder != null && !this.isStoreShutdown()) {
                                 HeightmapColumn heightmapColumn = this.resolveLoadedHeightmap(x, z);
                                 // A column that unloaded meanwhile has no heightmap, so the
                                 // section is dropped as null instead of being added without one.
                                 return heightmapColumn == null
                                    ? null
                                    : this.preLoadChunkSectionAsync(
                                       heightmapColumn,
                                       x,
                                       y,
                                       z,
                                       sectionHolder,
                                       sectionHolder.getArchetype().contains(PendingSpawnSection.getComponentType())
                                    );
                              } else {
                                 return null;
                              }
                           }).thenApplyAsync(holder -> {
                              if (holder != null && !this.isStoreShutdown()) {
                                 // PendingSpawnSection marks holders that came from column
                                 // generation, so they are added as spawned and newly generated
                                 // even though this is the load path.
                                 boolean newlyGenerated = holder.getArchetype().contains(PendingSpawnSection.getComponentType());
                                 if (newlyGenerated) {
                                    holder.removeComponent(PendingSpawnSection.getComponentType());
                                 }

                                 boolean ticking = (flags & 4) != 0;
                                 return this.postLoadChunkSection(column2, x, y, z, holder, newlyGenerated, ticking);
                              } else {
                                 return null;
                              }
                           }, this.world).exceptionally(throwable -> {
                              ChunkStore.LOGGER.at(Level.SEVERE).withCause(throwable).log("Failed to load chunk section! %d, %d, %d", x, y, z);
                              finalChunkState.fail(throwable);
                              throw SneakyThrow.sneakyThrow(throwable);
                           })
                           : CompletableFuture.completedFuture(null);
                     }
                  });
               }

               // Generation runs only if nothing earlier in the chain produced a section, since
               // each appended step passes a non-null reference straight through.
               if ((isNew || (chunkState.flags & 2) != 0) && (flags & 2) == 0) {
                  if (!isNew) {
                     chunkState.flags &= -3;
                  }

                  // Captured now, before later calls can change the state flags: a section is
                  // marked absent only when the chain both tried to load it and generation
                  // returned nothing.
                  boolean loadRan = (chunkState.flags & 1) == 0;
                  // The world seed is narrowed to an int for the generator calls.
                  int seed = (int)this.world.getWorldConfig().getSeed();
                  // With bit 16, queued generation is tied to isSectionStillNeeded, so a section
                  // no player view or world map still needs can be dropped.
                  StillNeededGate gate = (flags & 16) != 0 ? new StillNeededGate(() -> this.isSectionStillNeeded(x, y, z)) : null;
                  chunkState.stillNeededGate = gate;
                  chunkState.future = chunkState.future.thenCompose(v -> {
                     if (v != null) {
                        return CompletableFuture.completedFuture(v);
                     } else {
                        Ref<ChunkStore> column2 = this.getChunkReference(columnIndex);
                        return column2 == null
                           ? CompletableFuture.completedFuture(null)
                           : this.generateSection(seed, column2, x, y, z, gate)
                              .thenApplyAsync(sectionHolder -> {
                                 if (sectionHolder == null) {
                                    // A null holder also comes from a non-cubic setup in
                                    // generateSection, where it marks nothing unless loading ran
                                    // too.
                                    if (loadRan) {
                                       this.markSectionAbsent(x, y, z, gate, column2);
                                    }

                                    return null;
                                 } else if (this.isStoreShutdown()) {
                                    return null;
                                 } else {
                                    HeightmapColumn heightmapColumn = this.resolveLoadedHeightmap(x, z);
                                    return heightmapColumn == null ? null : this.preLoadChunkSectionAsync(heightmapColumn, x, y, z, sectionHolder, true);
                                 }
                              })
                              .thenApplyAsync(holder -> {
                                 if (holder != null && !this.isStoreShutdown()) {
                                    boolean ticking = (flags & 4) != 0;
                                    return this.postLoadChunkSection(column2, x, y, z, holder, true, ticking);
                                 } else {
                                    return null;
                                 }
                              }, this.world)
                              .exceptionally(throwable -> {
                                 ChunkStore.LOGGER.at(Level.SEVERE).withCause(throwable).log("Failed to generate chunk section! %d, %d, %d", x, y, z);
                                 finalChunkState.fail(throwable);
                                 throw SneakyThrow.sneakyThrow(throwable);
                              });
                     }
                  });
               }

               // The ticking step is appended once per chain; bit 4 in the state flags stops later
               // ticking requests from adding another copy.
               if ((isNew || (chunkState.flags & 4) == 0) && (flags & 4) != 0) {
                  chunkState.flags |= 4;
                  chunkState.future = chunkState.future.thenApplyAsync(v -> {
                     if (v != null && v.isValid()) {
                        v.getStore().tryRemoveComponent(v, ChunkStore.REGISTRY.getNonTickingComponentType());
                     }

                     return v;
                  }, this.world);
               }

               // The cleanup hooks below attach only when this call changed the tail of the chain,
               // so each new tail gets one set.
               if (chunkState.future != previousFuture) {
                  startedFuture = chunkState.future;
               }

               return chunkState.future;
            } finally {
               // The state lock is released before the hooks are registered: whenComplete can run
               // its action at once on an already finished future, and clearOnEmptySectionResult
               // takes this same lock, which StampedLock does not allow twice.
               if (stamp != 0L) {
                  chunkState.lock.unlockWrite(stamp);
               }

               if (startedFuture != null) {
                  this.clearOnEmptySectionResult(x, y, z, chunkState, startedFuture);
               }

               if (heldColumn != null) {
                  releaseColumnWhenDone(heldColumn, startedFuture);
               }
            }
         }
      }
   }

   /**
    * Without a new future the request added nothing, so the column's loading count is released at
    * once; otherwise it is released when the future completes, success or failure.
    */
   private static void releaseColumnWhenDone(
      @Nonnull ChunkGrid.ChunkLoadState column, @Nullable CompletableFuture<Ref<ChunkStore>> future
   ) {
      if (future == null) {
         column.loadingSectionCount.decrementAndGet();
      } else {
         future.whenComplete((ref, e) -> column.loadingSectionCount.decrementAndGet());
      }
   }

   /**
    * Resets a section whose chain ended with null and no error, removing its map entry when
    * nothing became resident. Failures are left to fail, which keeps the state for backoff.
    */
   private void clearOnEmptySectionResult(
      int x, int y, int z, @Nonnull ChunkGrid.LoadState sectionState, @Nonnull CompletableFuture<Ref<ChunkStore>> future
   ) {
      future.whenComplete((reference, throwable) -> {
         if (reference == null && throwable == null) {
            long stamp = sectionState.lock.writeLock();

            try {
               // A newer chain replaced this one, so the state belongs to that chain and is left
               // alone.
               if (sectionState.future != future) {
                  return;
               }

               sectionState.future = null;
               sectionState.flags = 0;
               // A reference here means the section was added by another path while this chain
               // produced null, so the entry must stay.
               if (sectionState.reference != null) {
                  return;
               }

               long sectionStamp = this.lock.writeLock();

               try {
                  if (this.chunkSections.get(x, y, z) == sectionState) {
                     this.chunkSections.remove(x, y, z);
                  }
               } finally {
                  this.lock.unlockWrite(sectionStamp);
               }
            } finally {
               sectionState.lock.unlockWrite(stamp);
            }
         }
      });
   }

   /**
    * Records nothing once the store is shut down, generation is stopped or the gate dropped the
    * request. markAbsent also refuses when the column was replaced since the request began or y
    * was already marked.
    */
   private void markSectionAbsent(int x, int y, int z, @Nullable StillNeededGate gate, @Nonnull Ref<ChunkStore> column) {
      if (!this.isStoreShutdown() && this.generationScope != null && (gate == null || !gate.isDropped())) {
         ChunkGrid.ChunkLoadState columnState = this.chunks.get(ChunkUtil.indexChunk(x, z));
         // A newly marked section is queued for lighting, so light across the empty space is
         // recomputed.
         if (columnState != null && columnState.markAbsent(y, column, this.absentPollStamp, this.absentColumns)) {
            this.world.getChunkLighting().addToQueue(this, x, y, z);
         }
      }
   }

   @Nullable
   private HeightmapColumn resolveLoadedHeightmap(int x, int z) {
      Ref<ChunkStore> chunkRef = this.getChunkReference(ChunkUtil.indexChunk(x, z));
      return chunkRef == null ? null : this.store.getComponentConcurrent(chunkRef, HeightmapColumn.getComponentType());
   }

   /**
    * Runs on a worker thread for loaded and generated sections, and on the world thread for
    * getOrCreateSectionAtBlock. It adds a missing ChunkSection and dispatches the pre-load event.
    * It then tells the heightmap that this y now has blocks.
    */
   @Nonnull
   private Holder<ChunkStore> preLoadChunkSectionAsync(
      HeightmapColumn heightmapColumn, int x, int y, int z, @Nonnull Holder<ChunkStore> holder, boolean newlyGenerated
   ) {
      // A section created here has no column reference yet and needs saving only if it is new and
      // the world saves new chunks.
      if (!holder.getArchetype().contains(ChunkSection.getComponentType())) {
         holder.putComponent(
            ChunkSection.getComponentType(), new ChunkSection(null, x, y, z, newlyGenerated && this.world.getWorldConfig().shouldSaveNewChunks())
         );
      }

      long start = System.nanoTime();
      IEventDispatcher<ChunkSectionPreLoadProcessEvent, ChunkSectionPreLoadProcessEvent> dispatcher = HytaleServer.get()
         .getEventBus()
         .dispatchFor(ChunkSectionPreLoadProcessEvent.class, this.world.getName());
      // The slow-processing warning fires only when listeners exist and none of them logged, and
      // only when processing took longer than one tick step.
      if (dispatcher.hasListener()) {
         ChunkSectionPreLoadProcessEvent event = dispatcher.dispatch(new ChunkSectionPreLoadProcessEvent(this.world, holder, newlyGenerated, start));
         if (!event.didLog()) {
            long end = System.nanoTime();
            long diff = end - start;
            if (diff > this.world.getTickStepNanos()) {
               ChunkStore.LOGGER
                  .at(Level.SEVERE)
                  .log(
                     "Took too long to pre-load process chunk section: %s > TICK_STEP, Has GC Run: %s, %s",
                     FormatUtil.nanosToString(diff),
                     this.world.consumeGCHasRun(),
                     holder
                  );
            }
         }
      }

      BlockSection blockSection = holder.getComponent(BlockSection.getComponentType());
      if (blockSection != null) {
         heightmapColumn.onSectionResident(y, blockSection, newlyGenerated);
      }

      return holder;
   }

   /**
    * Ticking thread only, since it adds an entity to the store. Returns null without adding
    * anything when the column is no longer valid.
    */
   @Nullable
   private Ref<ChunkStore> postLoadChunkSection(
      @Nullable Ref<ChunkStore> chunkRef, int x, int y, int z, @Nonnull Holder<ChunkStore> section, boolean newlyGenerated, boolean isTicking
   ) {
      assert this.bounds == null || this.bounds.canContainSection(x, y, z)
         : "Section " + x + ", " + y + ", " + z + " is outside its chunk grid";

      // Newly generated sections enter the store with reason SPAWN and loaded ones with LOAD,
      // which also decides below whether they are marked for saving.
      AddReason reason = newlyGenerated ? AddReason.SPAWN : AddReason.LOAD;
      if (chunkRef == null) {
         chunkRef = this.getChunkReference(ChunkUtil.indexChunk(x, z));
      }

      if (chunkRef != null && chunkRef.isValid()) {
         boolean needsSaving = this.world.getWorldConfig().shouldSaveNewChunks() && reason == AddReason.SPAWN;
         ChunkSection existingSection = section.getComponent(ChunkSection.getComponentType());
         if (existingSection != null) {
            assert existingSection.getX() == x;

            assert existingSection.getY() == y;

            assert existingSection.getZ() == z;

            if (needsSaving) {
               existingSection.markNeedsSaving();
            }

            // A parked or loaded section may carry a stale or null column reference, so it is
            // pointed at the current column entity.
            existingSection.updateChunkColumnReference(chunkRef);
         } else {
            section.putComponent(ChunkSection.getComponentType(), new ChunkSection(chunkRef, x, y, z, needsSaving));
         }

         // Sections are added non-ticking and only made ticking at the end when asked, the same
         // way postLoadChunk treats columns.
         section.ensureComponent(ChunkStore.REGISTRY.getNonTickingComponentType());
         Ref<ChunkStore> sectionRef = this.store.addEntity(section, reason, this.entityReference);
         long stamp = this.lock.writeLock();

         ChunkGrid.LoadState sectionState;
         try {
            sectionState = this.chunkSections.get(x, y, z);
            // No state exists when the section was created outside the request path, for example
            // by getOrCreateSectionAtBlock, so a resident state is inserted and the variable
            // nulled to skip the update below.
            if (sectionState == null) {
               sectionState = new ChunkGrid.LoadState();
               sectionState.reference = sectionRef;
               this.chunkSections.put(x, y, z, sectionState);
               sectionState = null;
            }
         } finally {
            this.lock.unlockWrite(stamp);
         }

         // An existing state is made resident and its future cleared, so later requests take the
         // resident shortcut.
         if (sectionState != null) {
            long sectionStamp = sectionState.lock.writeLock();

            try {
               sectionState.reference = sectionRef;
               sectionState.future = null;
            } finally {
               sectionState.lock.unlockWrite(sectionStamp);
            }
         }

         ChunkGrid.ChunkLoadState columnState = this.chunks.get(ChunkUtil.indexChunk(x, z));
         if (columnState != null) {
            columnState.loadedSectionCount.incrementAndGet();
            // Widens the column's resident range; from the empty sentinels, adding y 4 gives a
            // range of 4 to 4.
            columnState.lowestSectionY.accumulateAndGet(y, Math::min);
            columnState.highestSectionY.accumulateAndGet(y, Math::max);
         }

         // New sections also flag their column for saving, so the column is written along with
         // them.
         if (newlyGenerated && this.world.getWorldConfig().shouldSaveNewChunks()) {
            WorldChunk worldChunk = this.store.getComponentConcurrent(chunkRef, WorldChunk.getComponentType());
            if (worldChunk != null) {
               worldChunk.markNeedsSaving();
            }
         }

         BlockSection blockSection = this.store.getComponent(sectionRef, BlockSection.getComponentType());
         if (chunkRef != null) {
            HeightmapColumn heightmapColumn = this.store.getComponentConcurrent(chunkRef, HeightmapColumn.getComponentType());
            if (heightmapColumn != null) {
               // A skylit stamp of 0 means none was stored. A loaded section whose stored stamp
               // differs from the one the heightmap now computes has stale sky light and is
               // invalidated.
               long storedStamp = blockSection == null ? 0L : blockSection.getSkyLitStamp();
               if (!newlyGenerated && storedStamp != 0L && heightmapColumn.computeSkyStamp(y) != storedStamp) {
                  this.world.getChunkLighting().invalidateLightInChunkSection(this, x, z, y);
               }

               // Pending heightmap resolves may depend on the section just added, so they are
               // dispatched now.
               heightmapColumn.dispatchPendingResolves(this);
            }
         }

         // A section never lit before has its local light invalidated so lighting computes it from
         // scratch.
         if (blockSection != null && blockSection.hasNeverBeenLit()) {
            blockSection.invalidateLocalLight();
         }

         // Lighting is initialised before ticking is enabled, so a ticking section is never
         // without it.
         this.world.getChunkLighting().init(this, sectionRef);
         if (isTicking) {
            this.store.tryRemoveComponent(sectionRef, ChunkStore.REGISTRY.getNonTickingComponentType());
         }

         return sectionRef;
      } else {
         return null;
      }
   }

   @Nullable
   public Ref<ChunkStore> getChunkSectionReferenceAtBlock(int blockX, int blockY, int blockZ) {
      return this.getChunkSectionReference(ChunkUtil.chunkCoordinate(blockX), ChunkUtil.chunkCoordinate(blockY), ChunkUtil.chunkCoordinate(blockZ));
   }

   /**
    * World thread only. The section to write a block into: a section that its loaded column holds
    * only as air (marked absent) is created empty first, and its absent mark is dropped.
    */
   @Nullable
   public Ref<ChunkStore> getOrCreateSectionAtBlock(int blockX, int blockY, int blockZ) {
      // Block coordinates become section coordinates through ChunkUtil.chunkCoordinate.
      int x = ChunkUtil.chunkCoordinate(blockX);
      int y = ChunkUtil.chunkCoordinate(blockY);
      int z = ChunkUtil.chunkCoordinate(blockZ);
      ChunkGrid.ChunkLoadState columnState = this.chunks.get(ChunkUtil.indexChunk(x, z));
      HeightmapColumn heightmap = this.resolveLoadedHeightmap(x, z);
      // Without a loaded column and heightmap, or when y is not marked absent, this only looks up
      // the current reference, which may be null.
      if (columnState == null || heightmap == null || !columnState.isAbsent(y)) {
         return this.getChunkSectionReference(x, y, z);
      }

      // The absent mark is cleared first so canContainSection accepts this y again.
      columnState.clearAbsent(y);
      // An empty BlockSection goes through the same pre-load and post-load as a generated section,
      // so it is marked for saving when the world saves new chunks.
      Holder<ChunkStore> air = ChunkStore.REGISTRY.newHolder();
      air.putComponent(BlockSection.getComponentType(), new BlockSection());
      // The new section ticks when its column does, as the sections in a player's view.
      Ref<ChunkStore> chunkRef = this.getChunkReference(ChunkUtil.indexChunk(x, z));
      boolean ticking = chunkRef != null && !this.store.getArchetype(chunkRef).contains(ChunkStore.REGISTRY.getNonTickingComponentType());
      return this.postLoadChunkSection(chunkRef, x, y, z, this.preLoadChunkSectionAsync(heightmap, x, y, z, air, true), true, ticking);
   }

   @Nonnull
   public CompletableFuture<Ref<ChunkStore>> getChunkSectionReferenceAtBlockAsync(int blockX, int blockY, int blockZ) {
      return this.getChunkSectionReferenceAsync(ChunkUtil.chunkCoordinate(blockX), ChunkUtil.chunkCoordinate(blockY), ChunkUtil.chunkCoordinate(blockZ));
   }

   @Nonnull
   public CompletableFuture<Ref<ChunkStore>> getChunkSectionReferenceAtBlockAsync(int blockX, int blockY, int blockZ, int flags) {
      return this.getChunkSectionReferenceAsync(ChunkUtil.chunkCoordinate(blockX), ChunkUtil.chunkCoordinate(blockY), ChunkUtil.chunkCoordinate(blockZ), flags);
   }

   /**
    * Null when the column is not resident or its reference is no longer valid.
    */
   @Nullable
   public <T extends Component<ChunkStore>> T getChunkComponent(long index, @Nonnull ComponentType<ChunkStore, T> componentType) {
      Ref<ChunkStore> reference = this.getChunkReference(index);
      return reference != null && reference.isValid() ? this.store.getComponent(reference, componentType) : null;
   }

   @Nonnull
   public CompletableFuture<Ref<ChunkStore>> getChunkReferenceAsync(long index) {
      return this.getChunkReferenceAsync(index, 0);
   }

   /**
    * Bits 1, 2, 4, 16, 32 and the sign bit act as for sections. Bit 8 bypasses the resident
    * shortcut, so a resident column is loaded or generated again and add replaces its entity.
    */
   @Nonnull
   public CompletableFuture<Ref<ChunkStore>> getChunkReferenceAsync(long index, int flags) {
      // A disposed or out-of-bounds grid answers null without creating any state.
      if (this.isStoreShutdown()) {
         return CompletableFuture.completedFuture(null);
      } else if (!this.canContainColumn(ChunkUtil.xOfChunkIndex(index), ChunkUtil.zOfChunkIndex(index))) {
         return CompletableFuture.completedFuture(null);
      } else {
         ChunkGrid.ChunkLoadState chunkState;
         // A report-only call falls through to the write-locked path only when it asks for ticking
         // and the state has not yet added a ticking step.
         if ((flags & 3) == 3) {
            // Neither loading nor generating: only report the current state, unless ticking still has to be enabled.
            chunkState = this.chunks.get(index);
            if (chunkState == null) {
               return CompletableFuture.completedFuture(null);
            }

            long stamp = chunkState.lock.readLock();

            try {
               if ((flags & 4) == 0 || (chunkState.flags & 4) != 0) {
                  if (chunkState.reference != null) {
                     return CompletableFuture.completedFuture(chunkState.reference);
                  }

                  if (chunkState.future == null) {
                     return CompletableFuture.completedFuture(null);
                  }

                  return chunkState.future;
               }
            } finally {
               chunkState.lock.unlockRead(stamp);
            }
         } else {
            // Creates the state for a first request; computeIfAbsent makes concurrent first
            // requests share one state.
            chunkState = this.chunks.computeIfAbsent(index, ChunkGrid.ChunkLoadState::new);
         }

         long stamp = chunkState.lock.writeLock();
         // The state was removed while this call waited for its lock, by remove or an empty-result
         // cleanup, so the call starts over with the current state.
         if (this.chunks.get(index) != chunkState) {
            chunkState.lock.unlockWrite(stamp);
            return this.getChunkReferenceAsync(index, flags);
         } else if (chunkState.future == null && chunkState.reference != null && (flags & 8) == 0) {
            Ref<ChunkStore> reference = chunkState.reference;
            if ((flags & 4) == 0) {
               chunkState.lock.unlockWrite(stamp);
               return CompletableFuture.completedFuture(reference);
            } else if (!this.world.isInThread() || (flags & -2147483648) != 0) {
               chunkState.lock.unlockWrite(stamp);
               return CompletableFuture.supplyAsync(() -> {
                  if (reference.isValid()) {
                     this.store.tryRemoveComponent(reference, ChunkStore.REGISTRY.getNonTickingComponentType());
                  }

                  return reference;
               }, this.world);
            } else {
               chunkState.lock.unlockWrite(stamp);
               this.store.tryRemoveComponent(reference, ChunkStore.REGISTRY.getNonTickingComponentType());
               return CompletableFuture.completedFuture(reference);
            }
         } else {
            CompletableFuture<Ref<ChunkStore>> startedFuture = null;

            try {
               // While a recent failure is on backoff, callers get a failed future wrapping its
               // cause.
               if (chunkState.checkAndResetBackoff()) {
                  return CompletableFuture.failedFuture(new RuntimeException("Chunk failure backoff", chunkState.throwable));
               }

               // May abandon the in-flight chain if its gate refuses, which turns this into a new
               // request.
               chunkState.joinInFlight(flags);
               CompletableFuture<Ref<ChunkStore>> previousFuture = chunkState.future;
               boolean isNew = previousFuture == null;
               if (isNew) {
                  chunkState.flags = flags;
                  chunkState.stillNeededGate = null;
               }

               if ((flags & 32) != 0) {
                  chunkState.flags |= 32;
               }

               // A repeat request can change who needs the column, so its queued generation is
               // re-ranked.
               if (!isNew) {
                  this.columnRequests.setPriority(index, this.columnPriority);
               }

               int x = ChunkUtil.xOfChunkIndex(index);
               int z = ChunkUtil.zOfChunkIndex(index);
               // The load step is added for a new chain, or when the running chain skipped loading
               // and this call wants it.
               if ((isNew || (chunkState.flags & 1) != 0) && (flags & 1) == 0) {
                  // A fresh chain loads the holder, pre-loads it on a worker thread, migrates it,
                  // and adds it on the world thread; any failure is logged, recorded for backoff
                  // and rethrown.
                  if (chunkState.future == null) {
                     chunkState.future = this.getLoader()
                        .loadHolder(x, z)
                        .thenComposeAsync(holder -> {
                           if (holder != null && !this.isStoreShutdown()) {
                              // Counts holders the loader returned, before migration or post-load.
                              this.totalLoadedChunksCount.getAndIncrement();
                              return this.preLoadChunkAsync(index, holder, false);
                           } else {
                              return CompletableFuture.completedFuture(null);
                           }
                        })
                        .thenCompose(holder -> this.tryMigrateColumn(holder, x, z))
                        .thenApplyAsync(holder -> this.postLoadChunk(holder, (flags & 4) != 0), this.world)
                        .exceptionally(throwable -> {
                           ChunkStore.LOGGER.at(Level.SEVERE).withCause(throwable).log("Failed to load chunk! %s, %s", x, z);
                           chunkState.fail(throwable);
                           throw SneakyThrow.sneakyThrow(throwable);
                        });
                  } else {
                     // Appended after a running chain, the load runs only if that chain produced
                     // null, and bit 1 is cleared to record it is now part of the chain.
                     chunkState.flags &= -2;
                     chunkState.future = chunkState.future.thenCompose(reference -> {
                        if (reference != null) {
                           return CompletableFuture.completedFuture(reference);
                        } else {
                           return this.getLoader()
                              .loadHolder(x, z)
                              .thenComposeAsync(holder -> {
                                 if (holder != null && !this.isStoreShutdown()) {
                                    this.totalLoadedChunksCount.getAndIncrement();
                                    return this.preLoadChunkAsync(index, holder, false);
                                 } else {
                                    return CompletableFuture.completedFuture(null);
                                 }
                              })
                              .thenCompose(holder -> this.tryMigrateColumn(holder, x, z))
                              .thenApplyAsync(holder -> this.postLoadChunk(holder, (flags & 4) != 0), this.world)
                              .exceptionally(throwable -> {
                                 ChunkStore.LOGGER.at(Level.SEVERE).withCause(throwable).log("Failed to load chunk! %s, %s", x, z);
                                 chunkState.fail(throwable);
                                 throw SneakyThrow.sneakyThrow(throwable);
                              });
                        }
                     });
                  }
               }

               // Generation follows the same pattern as loading and runs only when nothing earlier
               // produced a column.
               if ((isNew || (chunkState.flags & 2) != 0) && (flags & 2) == 0) {
                  int seed = (int)this.world.getWorldConfig().getSeed();
                  // With bit 16, queued generation is tied to isChunkStillNeeded, so a column no
                  // player view or world map still needs can be dropped.
                  StillNeededGate gate = (flags & 16) != 0 ? new StillNeededGate(() -> this.isChunkStillNeeded(index)) : null;
                  chunkState.stillNeededGate = gate;
                  if (chunkState.future == null) {
                     chunkState.future = this.generateColumnHolder(seed, index, x, z, gate)
                        .thenComposeAsync(holder -> {
                           if (holder != null && !this.isStoreShutdown()) {
                              this.totalGeneratedChunksCount.getAndIncrement();
                              return this.preLoadChunkAsync(index, holder, true);
                           } else {
                              return CompletableFuture.completedFuture(null);
                           }
                        })
                        .thenCompose(holder -> this.tryMigrateColumn(holder, x, z))
                        .thenApplyAsync(holder -> this.postLoadChunk(holder, (flags & 4) != 0), this.world)
                        .exceptionally(throwable -> {
                           ChunkStore.LOGGER.at(Level.SEVERE).withCause(throwable).log("Failed to generate chunk! %s, %s", x, z);
                           chunkState.fail(throwable);
                           throw SneakyThrow.sneakyThrow(throwable);
                        });
                  } else {
                     chunkState.flags &= -3;
                     chunkState.future = chunkState.future.thenCompose(reference -> {
                        if (reference != null) {
                           return CompletableFuture.completedFuture(reference);
                        } else {
                           return this.generateColumnHolder(seed, index, x, z, gate)
                              .thenComposeAsync(holder -> {
                                 if (holder != null && !this.isStoreShutdown()) {
                                    this.totalGeneratedChunksCount.getAndIncrement();
                                    return this.preLoadChunkAsync(index, holder, true);
                                 } else {
                                    return CompletableFuture.completedFuture(null);
                                 }
                              })
                              .thenCompose(holder -> this.tryMigrateColumn(holder, x, z))
                              .thenApplyAsync(holder -> this.postLoadChunk(holder, (flags & 4) != 0), this.world)
                              .exceptionally(throwable -> {
                                 ChunkStore.LOGGER.at(Level.SEVERE).withCause(throwable).log("Failed to generate chunk! %s, %s", x, z);
                                 chunkState.fail(throwable);
                                 throw SneakyThrow.sneakyThrow(throwable);
                              });
                        }
                     });
                  }
               }

               // The ticking step is appended once per chain, with failures recorded for backoff
               // like the other steps.
               if ((isNew || (chunkState.flags & 4) == 0) && (flags & 4) != 0) {
                  chunkState.flags |= 4;
                  if (chunkState.future != null) {
                     chunkState.future = chunkState.future.thenApplyAsync(ref -> {
                        if (ref != null && ref.isValid()) {
                           this.store.tryRemoveComponent(ref, ChunkStore.REGISTRY.getNonTickingComponentType());
                        }

                        return ref;
                     }, this.world).exceptionally(throwable -> {
                        ChunkStore.LOGGER.at(Level.SEVERE).withCause(throwable).log("Failed to set chunk ticking! %s, %s", x, z);
                        chunkState.fail(throwable);
                        throw SneakyThrow.sneakyThrow(throwable);
                     });
                  }
               }

               // No step was added, for example ticking-only flags 1, 2 and 4 on a column that is
               // neither resident nor loading; the call answers null and drops a state that holds
               // nothing.
               if (chunkState.future == null) {
                  if (chunkState.reference == null) {
                     this.chunks.remove(index, chunkState);
                  }

                  return CompletableFuture.completedFuture(null);
               }

               // The cleanup hook attaches only when this call changed the tail of the chain.
               if (chunkState.future != previousFuture) {
                  startedFuture = chunkState.future;
               }

               return chunkState.future;
            } finally {
               // The hook is registered after unlocking because whenComplete can run at once on a
               // finished future, and clearOnEmptyResult takes this same non-reentrant lock.
               chunkState.lock.unlockWrite(stamp);
               if (startedFuture != null) {
                  this.clearOnEmptyResult(index, chunkState, startedFuture);
               }
            }
         }
      }
   }

   /**
    * Resets a column whose chain ended with null and no error, removing its entry unless a
    * reference became resident meanwhile; failures keep their state for backoff.
    */
   private void clearOnEmptyResult(long index, @Nonnull ChunkGrid.ChunkLoadState chunkState, @Nonnull CompletableFuture<Ref<ChunkStore>> future) {
      future.whenComplete((reference, throwable) -> {
         if (reference == null && throwable == null) {
            long stamp = chunkState.lock.writeLock();

            try {
               // A newer chain replaced this one, so the state belongs to it and is left alone.
               if (chunkState.future != future) {
                  return;
               }

               chunkState.future = null;
               chunkState.flags = 0;
               if (chunkState.reference == null) {
                  this.chunks.remove(index, chunkState);
               }
            } finally {
               chunkState.lock.unlockWrite(stamp);
            }
         }
      });
   }

   /**
    * Picks the generator on a worker thread under the read lock. With none set, it waits for
    * generatorLoaded and retries; a cubic loader and generator pair produce a column through
    * generateColumn, and anything else through generate and toHolder. The nested future is
    * flattened by thenCompose(identity).
    */
   @Nonnull
   private CompletableFuture<Holder<ChunkStore>> generateColumnHolder(int seed, long index, int x, int z, @Nullable StillNeededGate gate) {
      return CompletableFuture.<CompletableFuture<Holder<ChunkStore>>>supplyAsync(() -> {
         long readStamp = this.generatorLock.readLock();

         try {
            IWorldGen current = this.generator;
            if (current == null) {
               return this.generatorLoaded.thenCompose(v -> this.generateColumnHolder(seed, index, x, z, gate));
            }

            // Cubic columns come without the usual column components, so a BlockChunk, a
            // WorldChunk flagged NEWLY_GENERATED and an empty ChunkColumn are added here for
            // pre-load to accept them.
            if (this.getLoader() instanceof IChunkLoader.Cubic && current instanceof IWorldGen.Cubic cubic) {
               return this.columnRequests
                  .submit(this.generationScope, index, cubic.generateColumn(seed, index, x, z), gate, this.fetchColumnPriority(index))
                  .thenApply(column -> {
                     if (column == null) {
                        return null;
                     } else {
                        column.ensureComponent(BlockChunk.getComponentType());
                        column.putComponent(WorldChunk.getComponentType(), new WorldChunk(new Flags<>(ChunkFlag.NEWLY_GENERATED), x, z));
                        column.putComponent(ChunkColumn.getComponentType(), new ChunkColumn());
                        return column;
                     }
                  });
            }

            // The request is queued with its current priority and optional gate, and a null result
            // stays null.
            return this.columnRequests
               .submit(this.generationScope, index, current.generate(seed, index, x, z), gate, this.fetchColumnPriority(index))
               .thenApplyAsync(generatedChunk -> generatedChunk == null ? null : generatedChunk.toHolder());
         } finally {
            this.generatorLock.unlockRead(readStamp);
         }
      }).thenCompose(Function.identity());
   }

   /**
    * Re-ranks every queued column and section request, for example after players move.
    */
   public void refreshGenerationProximity() {
      this.columnRequests.refresh(this.columnPriority);
      this.sectionRequests.refresh(this.sectionPriority);
   }

   public int getGeneratingColumnCount() {
      return this.columnRequests.size();
   }

   public int getGeneratingSectionCount() {
      return this.sectionRequests.size();
   }

   /**
    * The main grid's scope is named "Chunks-" plus the world name; another grid appends "-Grid"
    * and its network ID, so grid 3 of a world gives "Chunks-<world>-Grid3".
    */
   protected void openGenerationScope() {
      String name = "Chunks-" + this.world.getName();
      if (!this.isMainChunkGrid()) {
         name = name + "-Grid" + this.networkId;
      }

      this.generationScope = HytaleServer.get().getWorkPool().getChunksBucket().newScope(name);
   }

   /**
    * The scope field is nulled before the queues stop, so markSectionAbsent already sees
    * generation as stopped; the scope closes last.
    */
   public void stopGeneration() {
      WorkScope scope = this.generationScope;
      this.generationScope = null;
      this.columnRequests.stop();
      this.sectionRequests.stop();
      if (scope != null) {
         scope.close();
      }
   }

   /**
    * Only a cubic loader with a cubic generator can generate single sections; any other setup, and
    * a column that is no longer valid, yields null.
    */
   @Nonnull
   private CompletableFuture<Holder<ChunkStore>> generateSection(
      int seed, @Nonnull Ref<ChunkStore> column, int x, int y, int z, @Nullable StillNeededGate gate
   ) {
      return CompletableFuture.<CompletableFuture<Holder<ChunkStore>>>supplyAsync(() -> {
         long readStamp = this.generatorLock.readLock();

         try {
            IWorldGen current = this.generator;
            // With no generator set, the request waits for generatorLoaded and retries in full, so
            // a column that became invalid meanwhile is still caught.
            if (current == null) {
               return this.generatorLoaded.thenCompose(v -> this.generateSection(seed, column, x, y, z, gate));
            }

            if (!column.isValid()) {
               return CompletableFuture.completedFuture(null);
            }

            if (this.getLoader() instanceof IChunkLoader.Cubic && current instanceof IWorldGen.Cubic cubic) {
               WorkItem<Holder<ChunkStore>> item = cubic.generate(seed, x, y, z, new GenerationContext(column));
               return this.sectionRequests
                  .submit(this.generationScope, new ChunkGrid.SectionPosition(x, y, z), item, gate, this.fetchSectionPriority(x, y, z));
            }

            return CompletableFuture.completedFuture(null);
         } finally {
            this.generatorLock.unlockRead(readStamp);
         }
      }).thenCompose(Function.identity());
   }

   /**
    * A section is still needed while any player's chunk tracker wants it visible or their world
    * map tracker needs it.
    */
   private boolean isSectionStillNeeded(int x, int y, int z) {
      for (PlayerRef playerRef : this.world.getPlayerRefs()) {
         if (playerRef.getChunkTracker().shouldBeVisible(x, y, z) || playerRef.getWorldMapTracker().isNeeded(x, y, z)) {
            return true;
         }
      }

      return false;
   }

   /**
    * The column version of the check above, using the column index.
    */
   private boolean isChunkStillNeeded(long index) {
      for (PlayerRef playerRef : this.world.getPlayerRefs()) {
         if (playerRef.getChunkTracker().shouldBeVisible(index) || playerRef.getWorldMapTracker().isNeeded(index)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Lower results come from closer needs. Flag 32 returns -1, and a section nobody needs keeps
    * Float.MAX_VALUE. Otherwise the result is the minimum over players, where a map-only need adds
    * the fixed offset to the tracker's priority, so 12 for a visible section becomes 12 plus that
    * offset if only the map needs it.
    */
   private float fetchSectionPriority(int x, int y, int z) {
      long stamp = this.lock.readLock();

      try {
         ChunkGrid.LoadState section = this.chunkSections.get(x, y, z);
         if (section != null && (section.flags & 32) != 0) {
            return -1.0F;
         }
      } finally {
         this.lock.unlockRead(stamp);
      }

      float distance = Float.MAX_VALUE;

      for (PlayerRef playerRef : this.world.getPlayerRefs()) {
         if (playerRef.getChunkTracker().shouldBeVisible(x, y, z)) {
            distance = Math.min(distance, playerRef.getChunkTracker().calculateSectionPriority(x, y, z));
         } else if (playerRef.getWorldMapTracker().isNeeded(x, y, z)) {
            // Sections only needed by the world map rank behind visible ones.
            distance = Math.min(distance, 1.115136E06F + playerRef.getChunkTracker().calculateSectionPriority(x, y, z));
         }
      }

      return distance;
   }

   /**
    * Same ranking as fetchSectionPriority but per column; flag 32 on the column state returns -1.
    */
   private float fetchColumnPriority(long index) {
      ChunkGrid.ChunkLoadState chunk = this.chunks.get(index);
      if (chunk != null && (chunk.flags & 32) != 0) {
         return -1.0F;
      } else {
         float distance = Float.MAX_VALUE;
         int x = ChunkUtil.xOfChunkIndex(index);
         int z = ChunkUtil.zOfChunkIndex(index);

         for (PlayerRef playerRef : this.world.getPlayerRefs()) {
            if (playerRef.getChunkTracker().shouldBeVisible(index)) {
               distance = Math.min(distance, playerRef.getChunkTracker().calculateColumnPriority(x, z));
            } else if (playerRef.getWorldMapTracker().isNeeded(index)) {
               // Columns only needed by the world map rank behind visible ones.
               distance = Math.min(distance, 1.115136E06F + playerRef.getChunkTracker().calculateColumnPriority(x, z));
            }
         }

         return distance;
      }
   }

   /**
    * Lets callers check backoff with their own cap instead of MAX_FAILURE_BACKOFF_NANOS; an
    * untracked column is never on backoff.
    */
   public boolean isChunkOnBackoff(long index, long maxFailureBackoffNanos) {
      ChunkGrid.ChunkLoadState chunkState = this.chunks.get(index);
      if (chunkState == null) {
         return false;
      } else {
         long stamp = chunkState.lock.readLock();

         boolean onBackoff;
         try {
            onBackoff = chunkState.isOnBackoff(maxFailureBackoffNanos);
         } finally {
            chunkState.lock.unlockRead(stamp);
         }

         return onBackoff;
      }
   }

   /**
    * Section version of isChunkOnBackoff; the state is looked up under the grid lock and checked
    * under its own.
    */
   public boolean isChunkSectionOnBackoff(int x, int y, int z, long maxFailureBackoffNanos) {
      long sectionStamp = this.lock.readLock();

      ChunkGrid.LoadState sectionState;
      try {
         sectionState = this.chunkSections.get(x, y, z);
      } finally {
         this.lock.unlockRead(sectionStamp);
      }

      if (sectionState == null) {
         return false;
      } else {
         long stamp = sectionState.lock.readLock();

         boolean onBackoff;
         try {
            onBackoff = sectionState.isOnBackoff(maxFailureBackoffNanos);
         } finally {
            sectionState.lock.unlockRead(stamp);
         }

         return onBackoff;
      }
   }

   /**
    * Runs every ChunkColumnSplitterSystem that matches the holder's archetype and asks for
    * sections, gathering the y values they need. Each section comes from the column's stashed
    * holders, else the cubic loader, else null. Once all arrive, the systems migrate the column
    * and the result may be saved. A null holder or no matching system passes through unchanged.
    */
   @Nonnull
   private CompletableFuture<Holder<ChunkStore>> tryMigrateColumn(@Nullable Holder<ChunkStore> holder, int x, int z) {
      if (holder == null) {
         return CompletableFuture.completedFuture(null);
      } else {
         ComponentRegistry.Data<ChunkStore> data = ChunkStore.REGISTRY._internal_getData();
         SystemType<ChunkStore, ChunkColumnSplitterSystem> splitterType = MigrationModule.get().getChunkColumnSplitterSystem();
         BitSet migrationSystems = data.getSystemIndexesForType(splitterType);
         int index = -1;
         IntOpenHashSet neededSections = new IntOpenHashSet();
         ObjectArrayList<ChunkColumnSplitterSystem> pendingSystems = new ObjectArrayList<>();

         // nextSetBit from index + 1 with index starting at -1 walks every set bit from 0 upward.
         while ((index = migrationSystems.nextSetBit(index + 1)) >= 0) {
            ChunkColumnSplitterSystem system = data.getSystem(index, splitterType);
            if (system.test(holder.getArchetype()) && system.requiredSections(holder, neededSections::add)) {
               pendingSystems.add(system);
            }
         }

         if (pendingSystems.isEmpty()) {
            return CompletableFuture.completedFuture(holder);
         } else {
            ChunkColumn chunkColumn = holder.getComponent(ChunkColumn.getComponentType());
            Holder<ChunkStore>[] stashedSections = chunkColumn != null ? chunkColumn.getSectionHolders() : null;
            IChunkLoader.Cubic cubicLoader = this.getLoader() instanceof IChunkLoader.Cubic cubic ? cubic : null;
            Int2ObjectOpenHashMap<CompletableFuture<Holder<ChunkStore>>> futures = new Int2ObjectOpenHashMap<>(neededSections.size());
            IntIterator iter = neededSections.iterator();

            while (iter.hasNext()) {
               int sectionY = iter.nextInt();
               // Stashed holders win over the loader, and y values outside the stash array fall
               // through to it.
               Holder<ChunkStore> stashed = stashedSections != null && sectionY >= 0 && sectionY < stashedSections.length ? stashedSections[sectionY] : null;
               CompletableFuture<Holder<ChunkStore>> future;
               if (stashed != null) {
                  future = CompletableFuture.completedFuture(stashed);
               } else if (cubicLoader != null) {
                  future = cubicLoader.loadSectionHolder(x, sectionY, z);
               } else {
                  future = CompletableFuture.completedFuture(null);
               }

               futures.put(sectionY, future);
            }

            return CompletableFuture.allOf((CompletableFuture<?>[])futures.values().toArray(CompletableFuture[]::new)).thenComposeAsync(v -> {
               Int2ObjectOpenHashMap<Holder<ChunkStore>> sections = new Int2ObjectOpenHashMap<>(futures.size());
               futures.int2ObjectEntrySet().fastForEach(entry -> {
                  // join cannot block here because allOf has already completed every future; null
                  // sections are left out, so systems see null for them.
                  Holder<ChunkStore> section = entry.getValue().join();
                  if (section != null) {
                     sections.put(entry.getIntKey(), section);
                  }
               });
               WorldChunk wc = holder.getComponent(WorldChunk.getComponentType());
               if (wc != null) {
                  // Marks the column so add turns the migration into a needs-saving mark.
                  wc.setFlag(ChunkFlag.NEEDS_FORMAT_REWRITE, true);
               }

               Iterator<ChunkColumnSplitterSystem> systemIterator = pendingSystems.iterator();

               while (systemIterator.hasNext()) {
                  ChunkColumnSplitterSystem splitterSystem = systemIterator.next();
                  splitterSystem.migrate(holder, sections::get);
               }

               IChunkSaver chunkSaver = this.getSaver();
               // Entity holders in migrated sections get UUIDs before saving so the saved form
               // carries them.
               if (chunkSaver instanceof IChunkSaver.Cubic saver && !(saver instanceof ReadOnlyChunkSaver)) {
                  sections.int2ObjectEntrySet().fastForEach(entry -> {
                     EntitySection entitySection = entry.getValue().getComponent(EntitySection.getComponentType());
                     if (entitySection != null) {
                        for (Holder<EntityStore> entity : entitySection.getEntityHolders()) {
                           EntityModule.LegacyUUIDSystem.ensureUuid(entity);
                        }
                     }
                  });
                  return this.saveMigratedSections(saver, x, z, sections, stashedSections, data).thenApply(v2 -> holder);
               } else {
                  return CompletableFuture.completedFuture(holder);
               }
            });
         }
      }
   }

   /**
    * Runs on the world executor. While saving is locked it retries every 100 ms. When saving is
    * allowed, each migrated section is saved and its future pushed into the save resource. When
    * the store is shut down or chunks cannot be saved, the migrated holders are put back into the
    * stash array so they stay with the column.
    */
   @Nonnull
   private CompletableFuture<Void> saveMigratedSections(
      @Nonnull IChunkSaver.Cubic saver,
      int x,
      int z,
      @Nonnull Int2ObjectMap<Holder<ChunkStore>> sections,
      @Nullable Holder<ChunkStore>[] stashedSections,
      @Nonnull ComponentRegistry.Data<ChunkStore> data
   ) {
      return CompletableFuture.<CompletableFuture<Void>>supplyAsync(() -> {
            if (!this.store.isShutdown() && this.world.getWorldConfig().canSaveChunks()) {
               if (this.world.isSavingLocked()) {
                  return CompletableFuture.runAsync(() -> {}, CompletableFuture.delayedExecutor(100L, TimeUnit.MILLISECONDS))
                     .thenCompose(v -> this.saveMigratedSections(saver, x, z, sections, stashedSections, data));
               } else {
                  ChunkSavingSystems.Data saveData = this.store.getResource(ChunkStore.SAVE_RESOURCE);
                  ArrayList<CompletableFuture<Void>> toSave = new ArrayList<>(sections.size());
                  Int2ObjectMaps.fastForEach(sections, entry -> {
                     CompletableFuture<Void> future = saver.saveSectionHolder(x, entry.getIntKey(), z, entry.getValue().cloneSerializable(data));
                     saveData.pushSavingFuture(future);
                     toSave.add(future);
                  });
                  return CompletableFuture.allOf((CompletableFuture<?>[])toSave.toArray(CompletableFuture[]::new));
               }
            } else {
               // Only y values inside the stash array can be written back; others are not kept.
               Int2ObjectMaps.fastIterator(sections)
                  .forEachRemaining(entry -> {
                     if (stashedSections != null && entry.getIntKey() >= 0 && entry.getIntKey() < stashedSections.length) {
                        stashedSections[entry.getIntKey()] = entry.getValue();
                     }
                  });
               return CompletableFuture.completedFuture(null);
            }
         }, this.world)
         .thenCompose(future -> future);
   }

   /**
    * Checks that the holder has a WorldChunk for this index and a BlockChunk, then sets the
    * generated/on-disk flags, migrates and loads the heightmap, and handles generated sections. It
    * dispatches the pre-load event and completes after any section saves it started.
    */
   @Nonnull
   private CompletableFuture<Holder<ChunkStore>> preLoadChunkAsync(long index, @Nonnull Holder<ChunkStore> holder, boolean newlyGenerated) {
      WorldChunk worldChunkComponent = holder.getComponent(WorldChunk.getComponentType());
      int chunkX = ChunkUtil.xOfChunkIndex(index);
      int chunkZ = ChunkUtil.zOfChunkIndex(index);
      if (worldChunkComponent == null) {
         throw new IllegalStateException(String.format("Holder missing WorldChunk component! (%d, %d)", chunkX, chunkZ));
      } else if (worldChunkComponent.getIndex() != index) {
         throw new IllegalStateException(
            String.format(
               "Incorrect chunk index! Got (%d, %d) expected (%d, %d)",
               worldChunkComponent.getX(),
               worldChunkComponent.getZ(),
               chunkX,
               chunkZ
            )
         );
      } else {
         BlockChunk blockChunk = holder.getComponent(BlockChunk.getComponentType());
         if (blockChunk == null) {
            throw new IllegalStateException(String.format("Holder missing BlockChunk component! (%d, %d)", chunkX, chunkZ));
         } else {
            worldChunkComponent.setFlag(ChunkFlag.NEWLY_GENERATED, newlyGenerated);
            worldChunkComponent.setFlag(ChunkFlag.ON_DISK, !newlyGenerated);
            // A holder whose heightmap needed migrating is marked so the migrated form gets
            // written.
            if (HeightmapSystems.MigrateHeightmap.migrate(holder, chunkX, chunkZ, BlockChunk.getComponentType(), HeightmapColumn.getComponentType(), this.loader)) {
               worldChunkComponent.markNeedsSaving();
            }

            HeightmapColumn heightmap = holder.getComponent(HeightmapColumn.getComponentType());

            assert heightmap != null;

            // Loaded before resolves are dispatched so they read this column's heights.
            heightmap.load(chunkX, chunkZ);
            heightmap.dispatchPendingResolves(this);
            // New columns of a cubic world get the generator's predicted surface tops, read under
            // the generator lock.
            if (newlyGenerated && this.loader instanceof IChunkLoader.Cubic) {
               long readStamp = this.generatorLock.readLock();

               IWorldGen currentGenerator;
               try {
                  currentGenerator = this.generator;
               } finally {
                  this.generatorLock.unlockRead(readStamp);
               }

               if (currentGenerator instanceof IWorldGen.Cubic cubicGen) {
                  int seed = (int)this.world.getWorldConfig().getSeed();
                  heightmap.seedPredictions(cubicGen.predictSurfaceTops(seed, chunkX, chunkZ));
               }
            }

            CompletableFuture<Void> saveFuture = null;
            if (newlyGenerated) {
               ChunkColumn chunkColumn = holder.getComponent(ChunkColumn.getComponentType());
               Holder<ChunkStore>[] generatedSections = chunkColumn != null ? chunkColumn.getSectionHolders() : null;
               if (generatedSections != null) {
                  for (int sectionY = 0; sectionY < generatedSections.length; sectionY++) {
                     Holder<ChunkStore> section = generatedSections[sectionY];
                     if (section != null) {
                        // This marker tells the section load path to treat these holders as newly
                        // generated.
                        section.putComponent(PendingSpawnSection.getComponentType(), PendingSpawnSection.INSTANCE);
                        BlockSection blockSection = section.getComponent(BlockSection.getComponentType());
                        if (blockSection != null) {
                           heightmap.onSectionGenerated(sectionY, blockSection);
                        }
                     }
                  }

                  // Generated sections are written straight to the cubic saver;
                  // saveGeneratedSections empties their stash slots, so later loads read them from
                  // storage.
                  if (this.getSaver() instanceof IChunkSaver.Cubic cubic && !(cubic instanceof ReadOnlyChunkSaver)) {
                     saveFuture = this.saveGeneratedSections(cubic, chunkX, chunkZ, generatedSections);
                  }
               }
            }

            if (newlyGenerated && this.world.getWorldConfig().shouldSaveNewChunks()) {
               worldChunkComponent.markNeedsSaving();
            }

            // The slow warning follows the same rule as for sections: listeners exist, none
            // logged, and processing took over one tick step.
            long start = System.nanoTime();
            IEventDispatcher<ChunkPreLoadProcessEvent, ChunkPreLoadProcessEvent> dispatcher = HytaleServer.get()
               .getEventBus()
               .dispatchFor(ChunkPreLoadProcessEvent.class, this.world.getName());
            if (dispatcher.hasListener()) {
               ChunkPreLoadProcessEvent event = dispatcher.dispatch(
                  new ChunkPreLoadProcessEvent(this.world, holder, worldChunkComponent, newlyGenerated, start)
               );
               if (!event.didLog()) {
                  long end = System.nanoTime();
                  long diff = end - start;
                  if (diff > this.world.getTickStepNanos()) {
                     ChunkStore.LOGGER
                        .at(Level.SEVERE)
                        .log(
                           "Took too long to pre-load process chunk: %s > TICK_STEP, Has GC Run: %s, %s",
                           FormatUtil.nanosToString(diff),
                           this.world.consumeGCHasRun(),
                           worldChunkComponent
                        );
                  }
               }
            }

            // The holder is handed on only after generated sections finish saving, and a save
            // failure fails the chain.
            if (saveFuture == null) {
               return CompletableFuture.completedFuture(holder);
            } else {
               return saveFuture.thenApply(v -> holder);
            }
         }
      }
   }

   /**
    * Saves only when the store runs and the world may save chunks, including new ones. The tracked
    * future in the save resource lets saving see this work as pending; while saving is locked it
    * completes at once and the whole call retries after 100 ms.
    */
   @Nonnull
   private CompletableFuture<Void> saveGeneratedSections(
      @Nonnull IChunkSaver.Cubic saver, int x, int z, @Nonnull Holder<ChunkStore>[] sections
   ) {
      if (!this.store.isShutdown() && this.world.getWorldConfig().canSaveChunks() && this.world.getWorldConfig().shouldSaveNewChunks()) {
         CompletableFuture<Void> tracked = new CompletableFuture<>();
         this.store.getResource(ChunkStore.SAVE_RESOURCE).pushSavingFuture(tracked);
         if (this.world.isSavingLocked()) {
            tracked.complete(null);
            return CompletableFuture.runAsync(() -> {}, CompletableFuture.delayedExecutor(100L, TimeUnit.MILLISECONDS))
               .thenCompose(v -> this.saveGeneratedSections(saver, x, z, sections));
         } else {
            ArrayList<CompletableFuture<Void>> saves = new ArrayList<>(sections.length);

            try {
               for (int sectionY = 0; sectionY < sections.length; sectionY++) {
                  Holder<ChunkStore> section = sections[sectionY];
                  if (section != null) {
                     saves.add(saver.saveSectionHolder(x, sectionY, z, section));
                     // The stash slot is cleared once its save starts, so the section load path
                     // uses the cubic loader for it.
                     sections[sectionY] = null;
                  }
               }
            } finally {
               // In the finally block so tracked completes even if a save call throws partway; it
               // completes on success or failure.
               CompletableFuture.allOf((CompletableFuture<?>[])saves.toArray(CompletableFuture[]::new)).whenComplete((v, e) -> tracked.complete(null));
            }

            return CompletableFuture.allOf((CompletableFuture<?>[])saves.toArray(CompletableFuture[]::new));
         }
      } else {
         return CompletableFuture.completedFuture(null);
      }
   }

   /**
    * Ticking thread only. The column is added non-ticking and made ticking only if asked, and
    * post-load slower than one tick step is logged as severe.
    */
   @Nullable
   private Ref<ChunkStore> postLoadChunk(@Nullable Holder<ChunkStore> holder, boolean isTicking) {
      this.world.debugAssertInTickingThread();
      if (holder != null && !this.isStoreShutdown()) {
         long start = System.nanoTime();
         WorldChunk worldChunkComponent = holder.getComponent(WorldChunk.getComponentType());

         assert worldChunkComponent != null;

         holder.ensureComponent(ChunkStore.REGISTRY.getNonTickingComponentType());
         Ref<ChunkStore> reference = this.add(holder);
         if (isTicking) {
            this.store.tryRemoveComponent(reference, ChunkStore.REGISTRY.getNonTickingComponentType());
         }

         long end = System.nanoTime();
         long diff = end - start;
         if (diff > this.world.getTickStepNanos()) {
            ChunkStore.LOGGER
               .at(Level.SEVERE)
               .log(
                  "Took too long to post-load process chunk: %s > TICK_STEP, Has GC Run: %s, %s",
                  FormatUtil.nanosToString(diff),
                  this.world.consumeGCHasRun(),
                  worldChunkComponent
               );
         }

         return reference;
      } else {
         return null;
      }
   }

   /**
    * A plain field write with no locking; getChunkReferenceAsync reads it when a load step is
    * built.
    */
   public void setLoader(@Nullable IChunkLoader loader) {
      this.loader = loader;
   }

   @Nullable
   @Override
   public Component<ChunkStore> clone() {
      // Grids are not copied; cloning always throws.
      throw new UnsupportedOperationException("Not implemented!");
   }

   /**
    * Per-column state that adds section bookkeeping to LoadState. The counters and range are
    * atomics updated from the world thread and read from elsewhere, and the absent marks are
    * guarded by this object's monitor.
    */
   private static class ChunkLoadState extends ChunkGrid.LoadState {
      final int x;
      final int z;
      final AtomicInteger loadedSectionCount = new AtomicInteger();
      final AtomicInteger loadingSectionCount = new AtomicInteger();
      /**
       * MAX_VALUE and MIN_VALUE together mean no resident section; postLoadChunkSection widens
       * them and narrowSectionRange shrinks them.
       */
      final AtomicInteger lowestSectionY = new AtomicInteger(Integer.MAX_VALUE);
      final AtomicInteger highestSectionY = new AtomicInteger(Integer.MIN_VALUE);
      /**
       * Absent y mapped to the poll stamp at which it was last kept alive; null means no marks,
       * and the volatile field lets isAbsent check that without the monitor.
       */
      @Nullable
      private volatile Int2IntOpenHashMap absentKeptAt;
      private int absentMinY;
      private int absentMaxY;
      /**
       * Stamp at which some view covered the whole absent range, keeping every mark alive at once.
       */
      private int absentColumnKeptAt;

      ChunkLoadState(long index) {
         this.x = ChunkUtil.xOfChunkIndex(index);
         this.z = ChunkUtil.zOfChunkIndex(index);
      }

      /**
       * Only the column reference the request started with can be marked, so a replaced column is
       * never marked by an old request. The first mark creates the map, registers the column and
       * sets the range and column stamp; a repeat y returns false so lighting is queued once.
       */
      synchronized boolean markAbsent(int y, @Nonnull Ref<ChunkStore> column, int stamp, @Nonnull Set<ChunkGrid.ChunkLoadState> absentColumns) {
         if (this.reference != column) {
            return false;
         } else {
            Int2IntOpenHashMap keptAt = this.absentKeptAt;
            if (keptAt == null) {
               this.absentKeptAt = keptAt = new Int2IntOpenHashMap();
               absentColumns.add(this);
               this.absentMinY = y;
               this.absentMaxY = y;
               this.absentColumnKeptAt = stamp;
            } else if (keptAt.containsKey(y)) {
               return false;
            }

            keptAt.put(y, stamp);
            this.absentMinY = Math.min(this.absentMinY, y);
            this.absentMaxY = Math.max(this.absentMaxY, y);
            return true;
         }
      }

      /**
       * The unlocked null check makes unmarked columns cheap; the lookup itself still takes the
       * monitor.
       */
      boolean isAbsent(int y) {
         Int2IntOpenHashMap keptAt = this.absentKeptAt;
         if (keptAt == null) {
            return false;
         } else {
            synchronized (this) {
               return keptAt.containsKey(y);
            }
         }
      }

      /**
       * Leaves the range bounds as they were; a wider range only makes keepAbsent scan more.
       */
      synchronized void clearAbsent(int y) {
         if (this.absentKeptAt != null) {
            this.absentKeptAt.remove(y);
         }
      }

      /**
       * Called when a column is removed or replaced, so its marks cannot outlive the entity they
       * describe.
       */
      synchronized void clearAllAbsent(@Nonnull Set<ChunkGrid.ChunkLoadState> absentColumns) {
         this.absentKeptAt = null;
         absentColumns.remove(this);
      }

      /**
       * The map is re-read under the monitor because clearAllAbsent or ageAbsent may have swapped
       * it out. The view loop stops early once one view has covered the whole range at this stamp.
       * A negative half-height means the view does not reach this column.
       */
      void pollAbsent(@Nonnull List<ViewSphere> views, int stamp, int keepAliveStamps, @Nonnull Set<ChunkGrid.ChunkLoadState> absentColumns) {
         Int2IntOpenHashMap keptAt = this.absentKeptAt;
         if (keptAt != null) {
            synchronized (this) {
               if (keptAt != this.absentKeptAt) {
                  return;
               }

               for (int i = 0; i < views.size() && this.absentColumnKeptAt != stamp; i++) {
                  ViewSphere view = views.get(i);
                  int halfHeight = view.columnHalfHeight(this.x, this.z);
                  if (halfHeight >= 0) {
                     this.keepAbsent(keptAt, view.y() - halfHeight, view.y() + halfHeight, stamp);
                  }
               }

               this.ageAbsent(keptAt, stamp, keepAliveStamps, absentColumns);
            }
         }
      }

      /**
       * For marks at 2 to 5, a view spanning 0 to 10 covers the whole range and only the column
       * stamp is set; a view spanning 4 to 8 refreshes just the entries for 4 and 5.
       */
      private void keepAbsent(@Nonnull Int2IntOpenHashMap keptAt, int minY, int maxY, int stamp) {
         if (maxY >= this.absentMinY && minY <= this.absentMaxY) {
            if (minY <= this.absentMinY && this.absentMaxY <= maxY) {
               this.absentColumnKeptAt = stamp;
            } else {
               ObjectIterator<Int2IntMap.Entry> iterator = keptAt.int2IntEntrySet().fastIterator();

               while (iterator.hasNext()) {
                  Int2IntMap.Entry entry = iterator.next();
                  int y = entry.getIntKey();
                  if (y >= minY && y <= maxY) {
                     entry.setValue(stamp);
                  }
               }
            }
         }
      }

      /**
       * Runs only when the column stamp is stale, and each mark lives by the later of its own
       * stamp and the column's. At stamp 40 with a 15 keep-alive and column stamp 20, a mark kept
       * at 30 stays (40 − 30 = 10), while one kept at 22 goes (40 − 22 = 18).
       */
      private void ageAbsent(@Nonnull Int2IntOpenHashMap keptAt, int stamp, int keepAliveStamps, @Nonnull Set<ChunkGrid.ChunkLoadState> absentColumns) {
         if (stamp - this.absentColumnKeptAt >= keepAliveStamps) {
            int columnKeptAt = this.absentColumnKeptAt;
            int minY = Integer.MAX_VALUE;
            int maxY = Integer.MIN_VALUE;
            ObjectIterator<Int2IntMap.Entry> iterator = keptAt.int2IntEntrySet().fastIterator();

            while (iterator.hasNext()) {
               Int2IntMap.Entry entry = iterator.next();
               if (stamp - Math.max(entry.getIntValue(), columnKeptAt) >= keepAliveStamps) {
                  iterator.remove();
               } else {
                  int y = entry.getIntKey();
                  minY = Math.min(minY, y);
                  maxY = Math.max(maxY, y);
               }
            }

            // With no marks left the column leaves the polled set; otherwise the bounds shrink to
            // the survivors.
            if (keptAt.isEmpty()) {
               this.absentKeptAt = null;
               absentColumns.remove(this);
            } else {
               this.absentMinY = minY;
               this.absentMaxY = maxY;
            }
         }
      }
   }

   /**
    * Per-position load state guarded by its lock. flags record which steps the current chain
    * skipped (bits 1 and 2) or already added (bit 4), plus bit 32 for priority. reference is
    * volatile for optimistic reads.
    */
   private static class LoadState {
      final StampedLock lock = new StampedLock();
      int flags = 0;
      @Nullable
      CompletableFuture<Ref<ChunkStore>> future;
      @Nullable
      volatile Ref<ChunkStore> reference;
      @Nullable
      Throwable throwable;
      long failedWhen;
      int failedCounter;
      @Nullable
      StillNeededGate stillNeededGate;

      void joinInFlight(int requestFlags) {
         if (this.future != null && this.stillNeededGate != null) {
            // keep is true only when the request has neither bit 2 nor bit 16; if the gate refuses
            // the join, the in-flight future is forgotten here and the caller starts a new chain.
            boolean keep = (requestFlags & 18) == 0;
            if (!this.stillNeededGate.tryJoin(keep)) {
               this.future = null;
               this.stillNeededGate = null;
            }
         }
      }

      /**
       * Clears flags and future so the next request rebuilds the chain. It also stores the cause,
       * time and count that isOnBackoff reads.
       */
      void fail(Throwable throwable) {
         long stamp = this.lock.tryWriteLock();
         if (stamp == 0L) {
            // The lock may be held by this very thread, chaining onto a future that already failed: retried once free.
            CompletableFuture.runAsync(() -> this.fail(throwable), CompletableFuture.delayedExecutor(1L, TimeUnit.MILLISECONDS));
            return;
         }

         try {
            this.flags = 0;
            this.future = null;
            this.throwable = throwable;
            this.failedWhen = System.nanoTime();
            this.failedCounter++;
         } finally {
            this.lock.unlockWrite(stamp);
         }
      }

      boolean isOnBackoff(long maxFailureBackoffNanos) {
         if (this.throwable == null) {
            return false;
         } else {
            long nanosSince = System.nanoTime() - this.failedWhen;
            // For failedCounter 2 and a 10 s cap the wait is 4 ms; counters of 100 or more reach
            // the cap.
            return nanosSince < Math.min(maxFailureBackoffNanos, (long)this.failedCounter * this.failedCounter * ChunkGrid.FAILURE_BACKOFF_NANOS);
         }
      }

      /**
       * Once backoff has expired the cause and time are cleared, but failedCounter is kept, so the
       * next failure waits longer.
       */
      boolean checkAndResetBackoff() {
         if (this.isOnBackoff(ChunkGrid.MAX_FAILURE_BACKOFF_NANOS)) {
            return true;
         } else {
            this.throwable = null;
            this.failedWhen = 0L;
            return false;
         }
      }
   }

   /**
    * Resource persisted under the key "CurrentProvider"; clone builds a new instance holding the
    * same provider reference.
    */
   protected static class ChunkStorage implements Resource<ChunkStore> {
      public static final BuilderCodec<ChunkGrid.ChunkStorage> CODEC = BuilderCodec.builder(ChunkGrid.ChunkStorage.class, ChunkGrid.ChunkStorage::new)
         .append(new KeyedCodec<>("CurrentProvider", IChunkStorageProvider.CODEC), (o, i) -> o.currentProvider = i, o -> o.currentProvider)
         .add()
         .build();
      @Nullable
      protected IChunkStorageProvider<?> currentProvider;

      public ChunkStorage(@Nullable IChunkStorageProvider<?> currentProvider) {
         this.currentProvider = currentProvider;
      }

      public ChunkStorage() {
      }

      @Nullable
      @Override
      public Resource<ChunkStore> clone() {
         return new ChunkGrid.ChunkStorage(this.currentProvider);
      }
   }

   /**
    * Key for queued section requests; record equality on coordinates lets setPriority and submit
    * match the same position.
    */
   record SectionPosition(int x, int y, int z) {
   }
}
