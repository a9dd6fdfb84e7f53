/*
 * Locates each entity through its Ref, which points at an archetype chunk and a row. Chunks are
 * kept in two maps, one keyed by archetype and parent and one grouped by parent. Adding or
 * removing a component moves the entity: its components are taken out into a temporary holder,
 * changed there and put into the chunk for the new archetype, all under the write lock. Every
 * change then calls the matching systems with the processing count raised and a fresh command
 * buffer, which is consumed once the count is lowered again. Removing an entity removes its
 * children first, depth first.
 */
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EcsEvent;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.component.system.HierarchyScope;
import com.hypixel.hytale.component.system.HolderSystem;
import com.hypixel.hytale.component.system.QuerySystem;
import com.hypixel.hytale.component.system.RefChangeSystem;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.component.system.tick.RunWhenPausedSystem;
import com.hypixel.hytale.component.system.tick.TickingSystem;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.StampedLock;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The entities of one world part (of store type {@code ECS_TYPE}), kept in archetype chunks by archetype and parent,
 * with one instance of each registered resource and the registry's systems.
 *
 * <p>The store belongs to one thread (the one that created it, then the one that ticks it). Changes are made on that
 * thread; while systems are being called back or entities iterated ({@link #isProcessing()}) changes must go through
 * the {@link CommandBuffer} handed to them, and a direct change throws. {@link #getComponentConcurrent} is the one
 * read that is safe from other threads.
 */
public class Store<ECS_TYPE> implements ComponentAccessor<ECS_TYPE> {
   /**
    * One task on the common fork-join pool, shared by every store.
    */
   private static final ParallelTask PARALLEL_TASK = new ParallelTask(ForkJoinPool.commonPool());
   @Nonnull
   private final ComponentRegistry<ECS_TYPE> registry;
   @Nonnull
   private final ECS_TYPE externalData;
   /**
    * Held for writing around every change of where components are, and for reading by {@link #getComponentConcurrent}.
    */
   private final StampedLock lock = new StampedLock();
   /**
    * A count rather than a flag, so nested sections each raise it, and direct changes stay refused
    * until the outermost one ends.
    */
   private final AtomicInteger processing = new AtomicInteger();
   @Nonnull
   private volatile Thread thread;
   private volatile boolean shutdown;
   /**
    * A LinkedHashMap, so forEachChunk visits chunks in the order they were created.
    */
   private final Map<Store.ChunkKey<ECS_TYPE>, ArchetypeChunk<ECS_TYPE>> chunks = new LinkedHashMap<>();
   /**
    * The chunks of each parent; the null key holds the chunks of root entities.
    */
   private final Map<Ref<ECS_TYPE>, Set<ArchetypeChunk<ECS_TYPE>>> chunksByParent = new HashMap<>();
   /**
    * Slots of removed entities; popInt takes the last one freed, so after freeing 3 then 7 the
    * next entity gets 7.
    */
   private final IntArrayList freeIndexes = new IntArrayList();
   /**
    * The next never-used slot, taken only when no freed slot is left.
    */
   private int nextIndex;
   @Nonnull
   private volatile Resource<ECS_TYPE>[] resources;

   @SuppressWarnings("unchecked")
   public Store(@Nonnull ComponentRegistry<ECS_TYPE> registry, @Nonnull ECS_TYPE externalData) {
      this.registry = registry;
      this.externalData = externalData;
      // The creating thread owns the store until the first tick claims it.
      this.thread = Thread.currentThread();
      ResourceType<ECS_TYPE, ?>[] types = registry.getData().getResourceTypes();
      Resource<ECS_TYPE>[] resources = new Resource[types.length];

      for (int i = 0; i < types.length; i++) {
         // Null entries in the type array leave their slot empty; getResource creates those on
         // demand.
         if (types[i] != null) {
            resources[i] = types[i].newInstance();
         }
      }

      this.resources = resources;
   }

   @Nonnull
   public ComponentRegistry<ECS_TYPE> getRegistry() {
      return this.registry;
   }

   @Nonnull
   @Override
   public ECS_TYPE getExternalData() {
      return this.externalData;
   }

   public boolean isInThread() {
      return Thread.currentThread() == this.thread;
   }

   /**
    * True while systems are being called back or entities iterated; direct changes are refused then.
    */
   public boolean isProcessing() {
      return this.processing.get() > 0;
   }

   public boolean isShutdown() {
      return this.shutdown;
   }

   @Nonnull
   public ParallelTask getParallelTask() {
      return PARALLEL_TASK;
   }

   /**
    * Runs every ticking system once, in the registry's order.
    */
   public void tick(float dt) {
      this.runTickingSystems(dt, false);
   }

   /**
    * The tick of a paused world: only the systems marked {@link RunWhenPausedSystem} run.
    */
   public void pausedTick(float dt) {
      this.runTickingSystems(dt, true);
   }

   private void runTickingSystems(float dt, boolean paused) {
      if (this.shutdown) {
         throw new IllegalStateException("Store is shut down");
      }

      // Claiming the thread here lets isInThread and getComponentConcurrent treat the ticking
      // thread as the owner.
      this.thread = Thread.currentThread();
      ComponentRegistry.Data<ECS_TYPE> data = this.registry.getData();

      // The index passed to tick is the system's position in the registry data.
      for (int index : data.getTickingSystemIndexes()) {
         TickingSystem<ECS_TYPE> system = (TickingSystem<ECS_TYPE>)data.getSystem(index);
         if (!paused || system instanceof RunWhenPausedSystem) {
            system.tick(dt, index, this);
         }
      }
   }

   /**
    * Removes every entity (reason {@link RemoveReason#UNLOAD}) and refuses new ones from now on.
    */
   public void shutdown() {
      // Set before removing anything, so an addEntity from a removal callback returns null instead
      // of adding an entity.
      this.shutdown = true;
      Set<ArchetypeChunk<ECS_TYPE>> roots;

      // Removes the first root entity until none is left. Children go with their parents, and the
      // null key disappears once the last root chunk empties.
      while ((roots = this.chunksByParent.get(null)) != null && !roots.isEmpty()) {
         this.removeEntity(roots.iterator().next().getReferenceTo(0), RemoveReason.UNLOAD);
      }
   }

   @Nullable
   @Override
   public Ref<ECS_TYPE> addEntity(@Nonnull Holder<ECS_TYPE> holder, @Nonnull AddReason reason) {
      return this.addEntity(holder, reason, null);
   }

   /**
    * Returns null once the store is shut down.
    */
   @Nullable
   @Override
   public Ref<ECS_TYPE> addEntity(@Nonnull Holder<ECS_TYPE> holder, @Nonnull AddReason reason, @Nullable Ref<ECS_TYPE> parent) {
      if (this.shutdown) {
         return null;
      }

      // A new ref starts at index -1 and becomes valid only once it is placed below.
      Ref<ECS_TYPE> ref = new Ref<>(this);
      this.addEntity(ref, holder, reason, parent);
      return ref;
   }

   /**
    * Holder systems see (and may change) the holder first; then the entity is placed and ref systems are told.
    */
   void addEntity(@Nonnull Ref<ECS_TYPE> ref, @Nonnull Holder<ECS_TYPE> holder, @Nonnull AddReason reason, @Nullable Ref<ECS_TYPE> parent) {
      this.assertWritable();
      // Validates the parent before any callback runs, so a removed or foreign parent fails at
      // once.
      if (parent != null) {
         this.checkRef(parent);
      }

      ComponentRegistry.Data<ECS_TYPE> data = this.registry.getData();
      // Holder systems may change the holder but not the store while the count is raised.
      this.processing.incrementAndGet();

      try {
         for (HolderSystem<ECS_TYPE> system : data.getHolderSystems()) {
            // The archetype is read again for each system, so one holder system's additions affect
            // which later ones match.
            if (this.matches(system, holder.getArchetype(), parent)) {
               system.onEntityAdd(holder, reason, this);
            }
         }
      } finally {
         this.processing.decrementAndGet();
      }

      // Slot and chunk are set under the write lock, so a concurrent reader sees the entity either
      // not yet placed or fully placed.
      long stamp = this.lock.writeLock();

      try {
         ref.setIndex(this.freeIndexes.isEmpty() ? this.nextIndex++ : this.freeIndexes.popInt());
         // Placement uses the archetype the holder has after the holder systems ran.
         this.chunkFor(holder.getArchetype(), parent).add(ref, holder);
      } finally {
         this.lock.unlockWrite(stamp);
      }

      Archetype<ECS_TYPE> archetype = holder.getArchetype();
      // Changes the ref systems request are recorded and applied after the count is lowered,
      // because the store refuses direct changes while it is raised.
      CommandBuffer<ECS_TYPE> commandBuffer = new CommandBuffer<>(this);
      this.processing.incrementAndGet();

      try {
         for (RefSystem<ECS_TYPE> system : data.getRefSystems()) {
            if (this.matches(system, archetype, parent)) {
               system.onEntityAdded(ref, reason, this, commandBuffer);
            }
         }
      } finally {
         this.processing.decrementAndGet();
      }

      commandBuffer.consume();
   }

   @Nonnull
   public Holder<ECS_TYPE> removeEntity(@Nonnull Ref<ECS_TYPE> ref, @Nonnull RemoveReason reason) {
      // Removed components go into a fresh holder from the registry.
      return this.removeEntity(ref, this.registry.newHolder(), reason);
   }

   /**
    * Removes the children first (each with its own callbacks), then tells the ref systems while the entity is still
    * readable, moves its components into the holder and tells the holder systems.
    */
   @Nonnull
   @Override
   public Holder<ECS_TYPE> removeEntity(@Nonnull Ref<ECS_TYPE> ref, @Nonnull Holder<ECS_TYPE> holder, @Nonnull RemoveReason reason) {
      // Refused while processing, so a removal from inside a callback must go through the command
      // buffer.
      this.assertWritable();
      this.checkRef(ref);
      Set<ArchetypeChunk<ECS_TYPE>> children;

      // Each pass removes a child and, recursively, its own children. The loop ends when the last
      // child chunk is dropped, and the parent's key with it.
      while ((children = this.chunksByParent.get(ref)) != null && !children.isEmpty()) {
         this.removeEntity(children.iterator().next().getReferenceTo(0), reason);
      }

      // Chunk, archetype and parent are read now because takeOut clears ref.chunk.
      ArchetypeChunk<ECS_TYPE> chunk = ref.chunk;
      Archetype<ECS_TYPE> archetype = chunk.getArchetype();
      Ref<ECS_TYPE> parent = chunk.getParent();
      ComponentRegistry.Data<ECS_TYPE> data = this.registry.getData();
      CommandBuffer<ECS_TYPE> commandBuffer = new CommandBuffer<>(this);
      this.processing.incrementAndGet();

      try {
         // Ref systems run before the move, while the entity is still valid and its components are
         // readable through the ref.
         for (RefSystem<ECS_TYPE> system : data.getRefSystems()) {
            if (this.matches(system, archetype, parent)) {
               system.onEntityRemove(ref, reason, this, commandBuffer);
            }
         }
      } finally {
         this.processing.decrementAndGet();
      }

      long stamp = this.lock.writeLock();

      try {
         this.takeOut(ref, holder);
         // The slot goes to the reuse list before the ref is marked invalid, both under the lock.
         this.freeIndexes.add(ref.getIndex());
         ref.setIndex(-1);
      } finally {
         this.lock.unlockWrite(stamp);
      }

      this.processing.incrementAndGet();

      try {
         // Holder systems are matched against the pre-removal archetype and parent, and receive
         // the components in the holder.
         for (HolderSystem<ECS_TYPE> system : data.getHolderSystems()) {
            if (this.matches(system, archetype, parent)) {
               system.onEntityRemoved(holder, reason, this);
            }
         }
      } finally {
         this.processing.decrementAndGet();
      }

      // The buffer filled by the ref systems is applied only after the holder systems ran and the
      // entity is fully gone.
      commandBuffer.consume();
      return holder;
   }

   @Nullable
   @Override
   public <T extends Component<ECS_TYPE>> T getComponent(@Nonnull Ref<ECS_TYPE> ref, @Nonnull ComponentType<ECS_TYPE, T> componentType) {
      // Throws for a ref of another store or a removed entity.
      this.checkRef(ref);
      return ref.chunk.getComponent(ref.row, componentType);
   }

   /**
    * A read that is safe from any thread; null also when the entity is gone.
    */
   @Nullable
   public <T extends Component<ECS_TYPE>> T getComponentConcurrent(@Nonnull Ref<ECS_TYPE> ref, @Nonnull ComponentType<ECS_TYPE, T> componentType) {
      // On the owning thread no lock is taken; an invalid ref gives null here instead of the
      // exception getComponent would throw.
      if (this.isInThread()) {
         return ref.isValid() ? this.getComponent(ref, componentType) : null;
      }

      // The read lock waits out any write, so chunk and row belong to the same placement.
      long stamp = this.lock.readLock();

      try {
         ArchetypeChunk<ECS_TYPE> chunk = ref.chunk;
         // chunk is null once the entity is removed, so both it and the index are checked.
         return ref.isValid() && chunk != null ? chunk.getComponent(ref.row, componentType) : null;
      } finally {
         this.lock.unlockRead(stamp);
      }
   }

   @Nonnull
   @Override
   public Archetype<ECS_TYPE> getArchetype(@Nonnull Ref<ECS_TYPE> ref) {
      this.checkRef(ref);
      return ref.chunk.getArchetype();
   }

   @Nullable
   @Override
   public Ref<ECS_TYPE> getParent(@Nonnull Ref<ECS_TYPE> ref) {
      this.checkRef(ref);
      return ref.chunk.getParent();
   }

   @Nonnull
   @Override
   @SuppressWarnings("unchecked")
   public <T extends Resource<ECS_TYPE>> T getResource(@Nonnull ResourceType<ECS_TYPE, T> resourceType) {
      int index = resourceType.getIndex();
      // Reads the volatile field once, so the check and the return use the same array.
      Resource<ECS_TYPE>[] resources = this.resources;
      if (index < resources.length && resources[index] != null) {
         return (T)resources[index];
      }

      // A resource type registered after this store was made gets its instance on first use.
      synchronized (this) {
         // Re-read inside the lock, since another thread may have published a new array meanwhile.
         resources = this.resources;
         if (index >= resources.length) {
            // A type registered after this store was made can have an index past the end. For
            // example, index 5 in an array of 3 gives length 6, with slots 3 to 5 empty.
            resources = Arrays.copyOf(resources, index + 1);
         }

         if (resources[index] == null) {
            // Changes go into a copy published through the volatile field, so a reader holding the
            // old array never sees it change.
            resources = resources.clone();
            resources[index] = resourceType.newInstance();
            this.resources = resources;
         }

         return (T)resources[index];
      }
   }

   @Override
   public <T extends Component<ECS_TYPE>> void addComponent(@Nonnull Ref<ECS_TYPE> ref, @Nonnull ComponentType<ECS_TYPE, T> componentType, @Nonnull T component) {
      this.assertWritable();
      // getArchetype also validates the ref.
      if (this.getArchetype(ref).contains(componentType)) {
         throw new IllegalArgumentException("Entity already has " + componentType);
      }

      this.insertComponent(ref, componentType, component);
   }

   @Override
   public <T extends Component<ECS_TYPE>> void putComponent(@Nonnull Ref<ECS_TYPE> ref, @Nonnull ComponentType<ECS_TYPE, T> componentType, @Nonnull T component) {
      this.assertWritable();
      // An absent component means an archetype change and goes through insertComponent; a present
      // one is replaced in place.
      T old = this.getComponent(ref, componentType);
      if (old == null) {
         this.insertComponent(ref, componentType, component);
         return;
      }

      long stamp = this.lock.writeLock();

      try {
         // Same archetype, so the entity stays in its chunk and row.
         ref.chunk.set(ref.row, componentType, component);
      } finally {
         this.lock.unlockWrite(stamp);
      }

      ArchetypeChunk<ECS_TYPE> chunk = ref.chunk;
      // Change systems receive both the old and the new component.
      this.fireChange(ref, componentType, chunk.getArchetype(), chunk.getParent(), (system, commandBuffer) -> system.onComponentSet(ref, old, component, this, commandBuffer));
   }

   @Override
   public <T extends Component<ECS_TYPE>> void ensureComponent(@Nonnull Ref<ECS_TYPE> ref, @Nonnull ComponentType<ECS_TYPE, T> componentType) {
      this.ensureAndGetComponent(ref, componentType);
   }

   @Nonnull
   @Override
   public <T extends Component<ECS_TYPE>> T ensureAndGetComponent(@Nonnull Ref<ECS_TYPE> ref, @Nonnull ComponentType<ECS_TYPE, T> componentType) {
      T component = this.getComponent(ref, componentType);
      if (component == null) {
         // Only creating a component is refused while processing; reading an existing one is
         // allowed.
         this.assertWritable();
         component = componentType.newInstance();
         this.insertComponent(ref, componentType, component);
      }

      return component;
   }

   @Override
   public <T extends Component<ECS_TYPE>> void removeComponent(@Nonnull Ref<ECS_TYPE> ref, @Nonnull ComponentType<ECS_TYPE, T> componentType) {
      // This check also validates the ref; assertWritable happens in tryRemoveComponent.
      if (!this.getArchetype(ref).contains(componentType)) {
         throw new IllegalArgumentException("Entity has no " + componentType);
      }

      this.tryRemoveComponent(ref, componentType);
   }

   @Override
   public <T extends Component<ECS_TYPE>> void tryRemoveComponent(@Nonnull Ref<ECS_TYPE> ref, @Nonnull ComponentType<ECS_TYPE, T> componentType) {
      this.assertWritable();
      T component = this.getComponent(ref, componentType);
      // A missing component returns quietly, without firing change systems.
      if (component == null) {
         return;
      }

      // Read before takeOut clears ref.chunk; the old archetype still contains the component.
      Archetype<ECS_TYPE> oldArchetype = ref.chunk.getArchetype();
      Ref<ECS_TYPE> parent = ref.chunk.getParent();
      long stamp = this.lock.writeLock();

      try {
         // The entity is moved whole: taken out, stripped of the type, and placed in the chunk for
         // the smaller archetype under the same parent, keeping its slot index.
         Holder<ECS_TYPE> holder = new Holder<>();
         this.takeOut(ref, holder);
         holder.removeComponent(componentType);
         this.chunkFor(holder.getArchetype(), parent).add(ref, holder);
      } finally {
         this.lock.unlockWrite(stamp);
      }

      // Fired with the old archetype, so systems whose query needs the removed component still
      // match.
      this.fireChange(ref, componentType, oldArchetype, parent, (system, commandBuffer) -> system.onComponentRemoved(ref, component, this, commandBuffer));
   }

   /**
    * Handles the event with a command buffer of its own, applied afterwards.
    */
   @Override
   public void invoke(@Nonnull Ref<ECS_TYPE> ref, @Nonnull EcsEvent event) {
      // A buffer of its own, applied once the event systems are done.
      CommandBuffer<ECS_TYPE> commandBuffer = new CommandBuffer<>(this);
      this.invoke(ref, event, commandBuffer);
      commandBuffer.consume();
   }

   @Override
   public void invoke(@Nonnull Holder<ECS_TYPE> holder, @Nonnull EcsEvent event) {
      CommandBuffer<ECS_TYPE> commandBuffer = new CommandBuffer<>(this);
      this.invoke(holder, event, commandBuffer);
      commandBuffer.consume();
   }

   void invoke(@Nonnull Ref<ECS_TYPE> ref, @Nonnull EcsEvent event, @Nonnull CommandBuffer<ECS_TYPE> commandBuffer) {
      this.checkRef(ref);
      this.handle(ref.chunk, ref.row, event, commandBuffer);
   }

   void invoke(@Nonnull Holder<ECS_TYPE> holder, @Nonnull EcsEvent event, @Nonnull CommandBuffer<ECS_TYPE> commandBuffer) {
      // A throwaway chunk with no ref and no parent lets event systems handle a holder at row 0 as
      // if it were stored; with no parent, every hierarchy scope matches.
      ArchetypeChunk<ECS_TYPE> chunk = new ArchetypeChunk<>(holder.getArchetype(), null);
      chunk.add(null, holder);
      this.handle(chunk, 0, event, commandBuffer);
   }

   @SuppressWarnings("unchecked")
   private void handle(@Nonnull ArchetypeChunk<ECS_TYPE> chunk, int row, @Nonnull EcsEvent event, @Nonnull CommandBuffer<ECS_TYPE> commandBuffer) {
      this.processing.incrementAndGet();

      try {
         for (EntityEventSystem<ECS_TYPE, ?> system : this.registry.getData().getEventSystems()) {
            // isInstance lets a system for an event class also receive its subclasses.
            if (system.getEventType().isInstance(event) && this.matches(system, chunk.getArchetype(), chunk.getParent())) {
               ((EntityEventSystem<ECS_TYPE, EcsEvent>)system).handle(row, chunk, this, commandBuffer, event);
            }
         }
      } finally {
         this.processing.decrementAndGet();
      }
   }

   /**
    * Calls the consumer for every non-empty archetype chunk the query selects, whatever its parent; changes recorded
    * in the command buffer are applied once all chunks are done.
    */
   public void forEachChunk(@Nonnull Query<ECS_TYPE> query, @Nonnull BiConsumer<ArchetypeChunk<ECS_TYPE>, CommandBuffer<ECS_TYPE>> consumer) {
      this.iterateChunks(this.chunks.values(), query, consumer);
   }

   /**
    * Like {@link #forEachChunk(Query, BiConsumer)}, over the children of {@code parent} only (the root entities when
    * null).
    */
   public void forEachChunk(
      @Nullable Ref<ECS_TYPE> parent, @Nonnull Query<ECS_TYPE> query, @Nonnull BiConsumer<ArchetypeChunk<ECS_TYPE>, CommandBuffer<ECS_TYPE>> consumer
   ) {
      // A parent with no child chunks has no map entry, so the empty set is iterated instead.
      this.iterateChunks(this.chunksByParent.getOrDefault(parent, Set.of()), query, consumer);
   }

   private void iterateChunks(
      @Nonnull Iterable<ArchetypeChunk<ECS_TYPE>> chunks,
      @Nonnull Query<ECS_TYPE> query,
      @Nonnull BiConsumer<ArchetypeChunk<ECS_TYPE>, CommandBuffer<ECS_TYPE>> consumer
   ) {
      // One buffer serves every chunk of the pass.
      CommandBuffer<ECS_TYPE> commandBuffer = new CommandBuffer<>(this);
      // Raising the count also keeps chunks and chunksByParent from changing under the iterator,
      // since direct changes throw.
      this.processing.incrementAndGet();

      try {
         for (ArchetypeChunk<ECS_TYPE> chunk : chunks) {
            if (chunk.size() > 0 && query.test(chunk.getArchetype())) {
               consumer.accept(chunk, commandBuffer);
            }
         }
      } finally {
         this.processing.decrementAndGet();
      }

      commandBuffer.consume();
   }

   /**
    * Calls the consumer for every entity the query selects among the children of {@code parent} (the root entities
    * when null), spread over the parallel task; changes are applied afterwards in entity order.
    */
   public void forEachEntityParallel(@Nullable Ref<ECS_TYPE> parent, @Nonnull Query<ECS_TYPE> query, @Nonnull Store.EntityConsumer<ECS_TYPE> consumer) {
      // Chunks are visited one after another; within a chunk, ParallelTask splits the rows and
      // gives each part a fork of the pass's buffer.
      this.forEachChunk(
         parent, query, (chunk, commandBuffer) -> PARALLEL_TASK.run(chunk.size(), commandBuffer, (buffer, index) -> consumer.accept(index, chunk, buffer))
      );
   }

   /**
    * Calls the consumer for the one entity, with its archetype chunk and index; changes recorded in the command buffer
    * are applied afterwards.
    */
   public void forEntity(@Nonnull Ref<ECS_TYPE> ref, @Nonnull Store.EntityConsumer<ECS_TYPE> consumer) {
      this.checkRef(ref);
      // A one-chunk list with a query that accepts everything reuses iterateChunks for its
      // processing count and buffer.
      this.iterateChunks(List.of(ref.chunk), archetype -> true, (chunk, commandBuffer) -> consumer.accept(ref.row, chunk, commandBuffer));
   }

   /**
    * A holder with clones of the entity's serializable components.
    */
   @Nonnull
   public Holder<ECS_TYPE> copySerializableEntity(@Nonnull Ref<ECS_TYPE> ref) {
      // A filter that accepts every type.
      return this.copySerializableEntity(ref, this.registry.newHolder(), type -> true);
   }

   /**
    * Puts into {@code holder} clones of the entity's serializable components whose type passes the filter; nothing
    * for an entity marked {@link NonSerialized}.
    */
   @Nonnull
   public Holder<ECS_TYPE> copySerializableEntity(
      @Nonnull Ref<ECS_TYPE> ref, @Nonnull Holder<ECS_TYPE> holder, @Nonnull Predicate<ComponentType<ECS_TYPE, ?>> filter
   ) {
      Archetype<ECS_TYPE> archetype = this.getArchetype(ref);
      ComponentRegistry.Data<ECS_TYPE> data = this.registry.getData();
      // Checked first: a marked entity yields the holder unchanged.
      if (archetype.contains(this.registry.getNonSerializedComponentType())) {
         return holder;
      }

      // The live components are copied into a scratch holder so they can be read by type index.
      Holder<ECS_TYPE> live = new Holder<>();
      ref.chunk.copyTo(ref.row, live);

      for (int i = 0; i < archetype.length(); i++) {
         ComponentType<ECS_TYPE, ?> type = archetype.get(i);
         // A type must be serializable per the registry data and pass the filter; components whose
         // clone is null are left out by putCloned.
         if (type != null && data.isSerializable(type) && filter.test(type)) {
            holder.putCloned(type, live.getComponentAt(i));
         }
      }

      return holder;
   }

   private <T extends Component<ECS_TYPE>> void insertComponent(@Nonnull Ref<ECS_TYPE> ref, @Nonnull ComponentType<ECS_TYPE, T> componentType, @Nonnull T component) {
      // Parent read before takeOut clears ref.chunk.
      Ref<ECS_TYPE> parent = ref.chunk.getParent();
      long stamp = this.lock.writeLock();

      try {
         Holder<ECS_TYPE> holder = new Holder<>();
         this.takeOut(ref, holder);
         // putComponent adds the type to the holder's archetype, so the chunk chosen next is the
         // one for the larger archetype.
         holder.putComponent(componentType, component);
         this.chunkFor(holder.getArchetype(), parent).add(ref, holder);
      } finally {
         this.lock.unlockWrite(stamp);
      }

      // ref.chunk is read after the move, so the archetype passed already includes the new
      // component.
      this.fireChange(ref, componentType, ref.chunk.getArchetype(), parent, (system, commandBuffer) -> system.onComponentAdded(ref, component, this, commandBuffer));
   }

   /**
    * Calls the change systems of this component type that match the archetype (the one with the component).
    */
   @SuppressWarnings("unchecked")
   private <T extends Component<ECS_TYPE>> void fireChange(
      @Nonnull Ref<ECS_TYPE> ref,
      @Nonnull ComponentType<ECS_TYPE, T> componentType,
      @Nonnull Archetype<ECS_TYPE> archetype,
      @Nullable Ref<ECS_TYPE> parent,
      @Nonnull BiConsumer<RefChangeSystem<ECS_TYPE, T>, CommandBuffer<ECS_TYPE>> call
   ) {
      CommandBuffer<ECS_TYPE> commandBuffer = new CommandBuffer<>(this);
      this.processing.incrementAndGet();

      try {
         for (RefChangeSystem<ECS_TYPE, ?> system : this.registry.getData().getRefChangeSystems()) {
            // Types are compared by identity, so only systems for this exact registered type are
            // called.
            if (system.componentType() == componentType && this.matches(system, archetype, parent)) {
               call.accept((RefChangeSystem<ECS_TYPE, T>)system, commandBuffer);
            }
         }
      } finally {
         this.processing.decrementAndGet();
      }

      commandBuffer.consume();
   }

   private boolean matches(@Nonnull QuerySystem<ECS_TYPE> system, @Nonnull Archetype<ECS_TYPE> archetype, @Nullable Ref<ECS_TYPE> parent) {
      // An entity with a parent matches only systems of scope ALL; a root entity matches any
      // system whose query passes.
      return (parent == null || system.getHierarchyScope() == HierarchyScope.ALL) && system.test(this.registry, archetype);
   }

   /**
    * Moves the entity's components out of its chunk into the holder and drops the chunk once empty. Called with the
    * write lock held.
    */
   private void takeOut(@Nonnull Ref<ECS_TYPE> ref, @Nonnull Holder<ECS_TYPE> holder) {
      ArchetypeChunk<ECS_TYPE> chunk = ref.chunk;
      chunk.remove(ref.row, holder);
      // Cleared so a stale chunk is never used through this ref; callers either place it again or
      // leave it removed.
      ref.chunk = null;
      if (chunk.size() == 0) {
         Ref<ECS_TYPE> parent = chunk.getParent();
         // The key is rebuilt from archetype and parent, and record equality finds the stored
         // entry.
         this.chunks.remove(new Store.ChunkKey<>(chunk.getArchetype(), parent));
         Set<ArchetypeChunk<ECS_TYPE>> siblings = this.chunksByParent.get(parent);
         siblings.remove(chunk);
         // Dropping an empty parent entry is what ends the child-removal loops in removeEntity and
         // shutdown.
         if (siblings.isEmpty()) {
            this.chunksByParent.remove(parent);
         }
      }
   }

   @Nonnull
   private ArchetypeChunk<ECS_TYPE> chunkFor(@Nonnull Archetype<ECS_TYPE> archetype, @Nullable Ref<ECS_TYPE> parent) {
      // The chunk is created and registered under its parent in one step, keeping both maps in
      // agreement.
      return this.chunks.computeIfAbsent(new Store.ChunkKey<>(archetype, parent), key -> {
         ArchetypeChunk<ECS_TYPE> chunk = new ArchetypeChunk<>(archetype, parent);
         this.chunksByParent.computeIfAbsent(parent, p -> new LinkedHashSet<>()).add(chunk);
         return chunk;
      });
   }

   private void assertWritable() {
      if (this.processing.get() > 0) {
         throw new IllegalStateException("Store is processing: changes must go through the command buffer");
      }
   }

   private void checkRef(@Nonnull Ref<ECS_TYPE> ref) {
      // A ref of another store is an argument error; a removed one is a state error.
      if (ref.getStore() != this) {
         throw new IllegalArgumentException("Ref belongs to another store: " + ref);
      }

      if (!ref.isValid()) {
         throw new IllegalStateException("Invalid entity reference: " + ref);
      }
   }

   /**
    * Called for one entity of an archetype chunk, with the command buffer of its part of the run.
    */
   @FunctionalInterface
   public interface EntityConsumer<ECS_TYPE> {
      /**
       * index is the row within archetypeChunk.
       */
      void accept(int index, @Nonnull ArchetypeChunk<ECS_TYPE> archetypeChunk, @Nonnull CommandBuffer<ECS_TYPE> commandBuffer);
   }

   /**
    * Record equality on archetype and parent ref. Refs compare by identity, so each parent has its
    * own chunks.
    */
   private record ChunkKey<ECS_TYPE>(@Nonnull Archetype<ECS_TYPE> archetype, @Nullable Ref<ECS_TYPE> parent) {
   }
}
