/*
 * Keeps the mutable registration lists for one store type and turns them into immutable Data
 * snapshots. Every register or unregister call changes a list under the registry's lock and then
 * calls publish. publish builds a new Data, which copies the lists, sorts the systems and groups
 * them by kind, and swaps it into a volatile field, so other threads always see a complete
 * snapshot without locking. Types get the next list index and keep it; unregistering leaves a null
 * slot instead of shifting later indexes. serialize and deserialize map a holder's components to a
 * document keyed by component id.
 */
package com.hypixel.hytale.component;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.component.spatial.SpatialStructure;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.component.system.HolderSystem;
import com.hypixel.hytale.component.system.RefChangeSystem;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.component.system.System;
import com.hypixel.hytale.component.system.tick.TickingSystem;
import com.hypixel.hytale.logger.HytaleLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * The component types, resource types, system types and systems of one kind of store ({@code ECS_TYPE}). Every change
 * publishes a new immutable {@link Data} snapshot, with the systems sorted by their dependencies; stores read the
 * current snapshot each time they call systems.
 */
public class ComponentRegistry<ECS_TYPE> {
   private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
   /**
    * A type's position in its list is the index it was given at registration. Unregistering nulls
    * the slot, so later indexes never shift.
    */
   private final List<ComponentRegistry.ComponentEntry<ECS_TYPE>> components = new ArrayList<>();
   private final List<ResourceType<ECS_TYPE, ?>> resources = new ArrayList<>();
   private final List<SystemType<ECS_TYPE, ?>> systemTypes = new ArrayList<>();
   /**
    * Kept in registration order, which Data.sort preserves for systems with no ordering
    * constraint; positions here are not the system indexes used by stores.
    */
   private final List<System<ECS_TYPE>> systems = new ArrayList<>();
   @Nonnull
   private final ComponentType<ECS_TYPE, NonTicking<ECS_TYPE>> nonTickingComponentType;
   @Nonnull
   private final ComponentType<ECS_TYPE, NonSerialized<ECS_TYPE>> nonSerializedComponentType;
   /**
    * Volatile, so a snapshot published under the lock is seen whole by threads that read it
    * without locking.
    */
   @Nonnull
   private volatile ComponentRegistry.Data<ECS_TYPE> data;

   public ComponentRegistry() {
      // An empty snapshot so data is never null, even before the first registration publishes.
      this.data = new ComponentRegistry.Data<>(this);
      // These two take indexes 0 and 1, because the component list starts empty.
      this.nonTickingComponentType = this.registerComponent(NonTicking.class, NonTicking::new);
      this.nonSerializedComponentType = this.registerComponent(NonSerialized.class, NonSerialized::new);
   }

   @Nonnull
   public ComponentType<ECS_TYPE, NonTicking<ECS_TYPE>> getNonTickingComponentType() {
      return this.nonTickingComponentType;
   }

   @Nonnull
   public ComponentType<ECS_TYPE, NonSerialized<ECS_TYPE>> getNonSerializedComponentType() {
      return this.nonSerializedComponentType;
   }

   /**
    * A component type that is never saved.
    */
   @Nonnull
   public <T extends Component<ECS_TYPE>> ComponentType<ECS_TYPE, T> registerComponent(@Nonnull Class<? super T> tClass, @Nonnull Supplier<T> supplier) {
      return this.addComponentType(tClass, supplier, null, null);
   }

   /**
    * A component type that is saved under {@code id} with {@code codec}. A fresh instance (for the ensure calls) is
    * what the codec reads from an empty document: the supplier's instance with its field defaults.
    */
   @Nonnull
   public <T extends Component<ECS_TYPE>> ComponentType<ECS_TYPE, T> registerComponent(
      @Nonnull Class<? super T> tClass, @Nonnull String id, @Nonnull BuilderCodec<T> codec
   ) {
      // Decodes an empty document on every call, giving a new instance each time, so no two
      // entities share one fresh component.
      return this.addComponentType(tClass, () -> codec.decode(new BsonDocument(), new ExtraInfo()), id, codec);
   }

   @Nonnull
   private <T extends Component<ECS_TYPE>> ComponentType<ECS_TYPE, T> addComponentType(
      @Nonnull Class<? super T> tClass, @Nonnull Supplier<T> supplier, @Nullable String id, @Nullable Codec<T> codec
   ) {
      synchronized (this) {
         // Only saved types have ids. Duplicates are found by a linear search that skips the slots
         // of unregistered types, so an id can be reused after its type is unregistered.
         if (id != null) {
            for (ComponentRegistry.ComponentEntry<ECS_TYPE> entry : this.components) {
               if (entry != null && id.equals(entry.id)) {
                  throw new IllegalArgumentException("Component id already registered: " + id);
               }
            }
         }

         // The next index is the list size, so indexes are never reused, even after unregistering.
         ComponentType<ECS_TYPE, T> type = new ComponentType<>(this.components.size(), tClass, supplier);
         this.components.add(new ComponentRegistry.ComponentEntry<>(type, id, codec));
         this.publish();
         return type;
      }
   }

   /**
    * Entities keep any component of this type they already have; it is just no longer known (nor saved).
    */
   public void unregisterComponent(@Nonnull ComponentType<ECS_TYPE, ?> componentType) {
      synchronized (this) {
         // The slot stays null. getEntry also compares the stored type, so the old ComponentType
         // is no longer found.
         this.components.set(componentType.getIndex(), null);
         this.publish();
      }
   }

   @Nonnull
   public <T extends Resource<ECS_TYPE>> ResourceType<ECS_TYPE, T> registerResource(@Nonnull Class<? super T> tClass, @Nonnull Supplier<T> supplier) {
      synchronized (this) {
         ResourceType<ECS_TYPE, T> type = new ResourceType<>(this.resources.size(), tClass, supplier);
         this.resources.add(type);
         this.publish();
         return type;
      }
   }

   /**
    * A resource holding a spatial index built with the given structure.
    */
   @Nonnull
   @SuppressWarnings({"unchecked", "rawtypes"})
   public <T> ResourceType<ECS_TYPE, SpatialResource<T, ECS_TYPE>> registerSpatialResource(@Nonnull Supplier<SpatialStructure<T>> supplier) {
      // Uses a raw Class cast because a class literal for SpatialResource<T, ECS_TYPE> cannot be
      // written. The supplier is handed to each new SpatialResource.
      return this.registerResource((Class)SpatialResource.class, () -> new SpatialResource<T, ECS_TYPE>(supplier));
   }

   public void unregisterResource(@Nonnull ResourceType<ECS_TYPE, ?> resourceType) {
      synchronized (this) {
         this.resources.set(resourceType.getIndex(), null);
         this.publish();
      }
   }

   @Nonnull
   public <T extends System<ECS_TYPE>> SystemType<ECS_TYPE, T> registerSystemType(@Nonnull Class<? super T> systemClass) {
      synchronized (this) {
         SystemType<ECS_TYPE, T> type = new SystemType<ECS_TYPE, T>(this.systemTypes.size(), systemClass);
         this.systemTypes.add(type);
         this.publish();
         return type;
      }
   }

   public void unregisterSystemType(@Nonnull SystemType<ECS_TYPE, ?> systemType) {
      synchronized (this) {
         this.systemTypes.set(systemType.getIndex(), null);
         this.publish();
      }
   }

   @Nonnull
   public SystemGroup<ECS_TYPE> registerSystemGroup(@Nonnull Set<Dependency<ECS_TYPE>> dependencies) {
      // The group is not recorded here. Its dependencies take effect only through systems whose
      // getGroup returns it, when the systems are sorted.
      return new SystemGroup<>(dependencies);
   }

   /**
    * Throws if the systems can no longer be ordered (a dependency cycle); the system is not registered then.
    */
   public void registerSystem(@Nonnull System<ECS_TYPE> system) {
      synchronized (this) {
         // Added first so that publish sorts it together with the rest.
         this.systems.add(system);

         try {
            this.publish();
         } catch (IllegalStateException e) {
            // The new system is last in the list, so removing the last entry restores the list
            // that matches the snapshot still in place.
            this.systems.remove(this.systems.size() - 1);
            throw e;
         }
      }
   }

   public void unregisterSystem(@Nonnull System<ECS_TYPE> system) {
      synchronized (this) {
         // Removal only drops constraints, so if the current systems could be sorted, the
         // remaining ones can be too.
         this.systems.remove(system);
         this.publish();
      }
   }

   @Nonnull
   public Holder<ECS_TYPE> newHolder() {
      return new Holder<>();
   }

   @Nonnull
   public ComponentRegistry.Data<ECS_TYPE> getData() {
      return this.data;
   }

   /**
    * The current snapshot, for the framework's own callers (migrations) that read it outside a store.
    */
   @Nonnull
   public ComponentRegistry.Data<ECS_TYPE> _internal_getData() {
      return this.data;
   }

   /**
    * The holder's components that have a codec, each under its component id.
    */
   @Nonnull
   public BsonDocument serialize(@Nonnull Holder<ECS_TYPE> holder) {
      // Read once so the whole document is built from one snapshot, even if another thread
      // publishes in the meantime.
      ComponentRegistry.Data<ECS_TYPE> data = this.data;
      Archetype<ECS_TYPE> archetype = holder.getArchetype();
      ExtraInfo extraInfo = ExtraInfo.THREAD_LOCAL.get();
      BsonDocument document = new BsonDocument();

      for (int i = 0; i < archetype.length(); i++) {
         ComponentType<ECS_TYPE, ?> type = archetype.get(i);
         // Types missing from the snapshot (unregistered, or from another registry) and types
         // without a codec are left out, which covers NonTicking and NonSerialized.
         ComponentRegistry.ComponentEntry<ECS_TYPE> entry = type == null ? null : data.getEntry(type);
         if (entry != null && entry.codec != null) {
            // The key pushed around each encode names the component in the ExtraInfo key path.
            // Popping it in finally keeps the thread's ExtraInfo balanced when a codec throws.
            extraInfo.pushKey(entry.id);

            try {
               document.put(entry.id, entry.encode(holder.getComponentAt(i), extraInfo));
            } finally {
               extraInfo.popKey();
            }
         }
      }

      return document;
   }

   /**
    * A holder with the components of the document; ids that are not registered are skipped with a warning. Returns
    * null (and logs why) if a component fails to decode.
    */
   @Nullable
   public Holder<ECS_TYPE> deserialize(@Nonnull BsonDocument document) {
      ComponentRegistry.Data<ECS_TYPE> data = this.data;
      ExtraInfo extraInfo = ExtraInfo.THREAD_LOCAL.get();
      Holder<ECS_TYPE> holder = new Holder<>();

      for (Map.Entry<String, BsonValue> field : document.entrySet()) {
         // Only ids registered with a codec are in this lookup, so entry.codec is non-null below.
         ComponentRegistry.ComponentEntry<ECS_TYPE> entry = data.getEntry(field.getKey());
         if (entry == null) {
            LOGGER.at(Level.WARNING).log("Skipping unknown component %s", field.getKey());
            continue;
         }

         extraInfo.pushKey(entry.id);

         try {
            Component<ECS_TYPE> component = entry.codec.decode(field.getValue(), extraInfo);
            // A codec that yields null simply omits that component.
            if (component != null) {
               holder.putUnchecked(entry.type, component);
            }
         } catch (RuntimeException e) {
            LOGGER.at(Level.WARNING).withCause(e).log("Failed to decode component %s", entry.id);
            // One bad component discards the whole holder, including components already decoded;
            // the finally block still pops the key.
            return null;
         } finally {
            extraInfo.popKey();
         }
      }

      return holder;
   }

   /**
    * Rebuilds the snapshot; throws, leaving the old one in place, if the systems cannot be ordered.
    */
   private void publish() {
      // Every caller holds the registry's lock or is the constructor, so each snapshot is built
      // from lists that are not changing underneath it.
      this.data = new ComponentRegistry.Data<>(this);
   }

   private record ComponentEntry<ECS_TYPE>(@Nonnull ComponentType<ECS_TYPE, ?> type, @Nullable String id, @Nullable Codec<? extends Component<ECS_TYPE>> codec) {
      @Nonnull
      @SuppressWarnings("unchecked")
      BsonValue encode(@Nonnull Component<ECS_TYPE> component, @Nonnull ExtraInfo extraInfo) {
         // The wildcard codec is cast because the entry does not record T. Callers pass the
         // component stored under this entry's type, so the types agree.
         return ((Codec<Component<ECS_TYPE>>)this.codec).encode(component, extraInfo);
      }
   }

   /**
    * An immutable view of the registry at one moment: what is registered and the systems in run order (a system's
    * index is its place in that order).
    */
   public static final class Data<ECS_TYPE> {
      @Nonnull
      private final ComponentRegistry<ECS_TYPE> registry;
      @Nonnull
      private final ComponentRegistry.ComponentEntry<ECS_TYPE>[] components;
      @Nonnull
      private final Map<String, ComponentRegistry.ComponentEntry<ECS_TYPE>> componentsById = new HashMap<>();
      @Nonnull
      private final ResourceType<ECS_TYPE, ?>[] resourceTypes;
      @Nonnull
      private final System<ECS_TYPE>[] systems;
      /**
       * Indexed by system type index.
       */
      @Nonnull
      private final BitSet[] systemIndexesByType;
      /**
       * The run-order positions of the systems that are ticking systems.
       */
      private final int[] tickingSystemIndexes;
      /**
       * Each list holds the systems of one kind in run order; a system may appear in several
       * lists.
       */
      private final List<HolderSystem<ECS_TYPE>> holderSystems = new ArrayList<>();
      private final List<RefSystem<ECS_TYPE>> refSystems = new ArrayList<>();
      private final List<RefChangeSystem<ECS_TYPE, ?>> refChangeSystems = new ArrayList<>();
      private final List<EntityEventSystem<ECS_TYPE, ?>> eventSystems = new ArrayList<>();

      @SuppressWarnings("unchecked")
      private Data(@Nonnull ComponentRegistry<ECS_TYPE> registry) {
         this.registry = registry;
         // Copies of the lists, so later registrations do not change this snapshot.
         this.components = registry.components.toArray(new ComponentRegistry.ComponentEntry[0]);

         for (ComponentRegistry.ComponentEntry<ECS_TYPE> entry : this.components) {
            if (entry != null && entry.id != null) {
               this.componentsById.put(entry.id, entry);
            }
         }

         this.resourceTypes = registry.resources.toArray(new ResourceType[0]);
         // Sorting first makes every index derived below refer to run order, not registration
         // order.
         this.systems = sort(registry.systems);
         this.systemIndexesByType = new BitSet[registry.systemTypes.size()];

         for (int t = 0; t < this.systemIndexesByType.length; t++) {
            SystemType<ECS_TYPE, ?> type = registry.systemTypes.get(t);
            BitSet indexes = new BitSet();
            // An unregistered type keeps an empty set, so the array stays aligned with the type
            // indexes.
            if (type != null) {
               for (int i = 0; i < this.systems.length; i++) {
                  if (type.isType(this.systems[i])) {
                     indexes.set(i);
                  }
               }
            }

            this.systemIndexesByType[t] = indexes;
         }

         int tickingCount = 0;
         // Sized for all systems, then trimmed to the ticking count. Example: five systems with
         // ticking ones at run positions 1 and 3 give [1, 3].
         int[] ticking = new int[this.systems.length];

         for (int i = 0; i < this.systems.length; i++) {
            System<ECS_TYPE> system = this.systems[i];
            if (system instanceof TickingSystem) {
               ticking[tickingCount++] = i;
            }

            if (system instanceof HolderSystem<ECS_TYPE> holderSystem) {
               this.holderSystems.add(holderSystem);
            }

            if (system instanceof RefSystem<ECS_TYPE> refSystem) {
               this.refSystems.add(refSystem);
            }

            if (system instanceof RefChangeSystem<ECS_TYPE, ?> refChangeSystem) {
               this.refChangeSystems.add(refChangeSystem);
            }

            if (system instanceof EntityEventSystem<ECS_TYPE, ?> eventSystem) {
               this.eventSystems.add(eventSystem);
            }
         }

         this.tickingSystemIndexes = Arrays.copyOf(ticking, tickingCount);
      }

      @Nonnull
      public ComponentRegistry<ECS_TYPE> getRegistry() {
         return this.registry;
      }

      /**
       * The indexes of the systems of this type, in run order; a copy the caller may change.
       */
      @Nonnull
      public BitSet getSystemIndexesForType(@Nonnull SystemType<ECS_TYPE, ?> systemType) {
         int index = systemType.getIndex();
         // A type whose index lies beyond this snapshot gets an empty set. The clone keeps callers
         // from changing the shared set.
         return index < this.systemIndexesByType.length ? (BitSet)this.systemIndexesByType[index].clone() : new BitSet();
      }

      @Nonnull
      @SuppressWarnings("unchecked")
      public <T extends System<ECS_TYPE>> T getSystem(int systemIndex, @Nonnull SystemType<ECS_TYPE, T> systemType) {
         System<ECS_TYPE> system = this.systems[systemIndex];
         // Throws instead of returning a system of the wrong class; a bad index throws
         // ArrayIndexOutOfBoundsException.
         if (!systemType.isType(system)) {
            throw new IllegalArgumentException("System " + systemIndex + " is not of " + systemType);
         }

         return (T)system;
      }

      @Nonnull
      System<ECS_TYPE> getSystem(int systemIndex) {
         return this.systems[systemIndex];
      }

      boolean isSerializable(@Nonnull ComponentType<ECS_TYPE, ?> componentType) {
         ComponentRegistry.ComponentEntry<ECS_TYPE> entry = this.getEntry(componentType);
         return entry != null && entry.codec != null;
      }

      @Nullable
      ComponentRegistry.ComponentEntry<ECS_TYPE> getEntry(@Nonnull ComponentType<ECS_TYPE, ?> componentType) {
         int index = componentType.getIndex();
         ComponentRegistry.ComponentEntry<ECS_TYPE> entry = index < this.components.length ? this.components[index] : null;
         // The identity check rejects a ComponentType whose slot is now empty or holds another
         // type, such as one from another registry that has the same index.
         return entry != null && entry.type == componentType ? entry : null;
      }

      @Nullable
      ComponentRegistry.ComponentEntry<ECS_TYPE> getEntry(@Nonnull String id) {
         return this.componentsById.get(id);
      }

      @Nonnull
      ResourceType<ECS_TYPE, ?>[] getResourceTypes() {
         // Returns the snapshot's own array, not a copy, so writing into it would change this
         // snapshot.
         return this.resourceTypes;
      }

      @Nonnull
      int[] getTickingSystemIndexes() {
         return this.tickingSystemIndexes;
      }

      @Nonnull
      List<HolderSystem<ECS_TYPE>> getHolderSystems() {
         return this.holderSystems;
      }

      @Nonnull
      List<RefSystem<ECS_TYPE>> getRefSystems() {
         return this.refSystems;
      }

      @Nonnull
      List<RefChangeSystem<ECS_TYPE, ?>> getRefChangeSystems() {
         return this.refChangeSystems;
      }

      @Nonnull
      List<EntityEventSystem<ECS_TYPE, ?>> getEventSystems() {
         return this.eventSystems;
      }

      /**
       * Orders the systems so that each runs before and after what its dependencies (and those of its group) say;
       * systems left free keep their registration order.
       */
      @Nonnull
      @SuppressWarnings("unchecked")
      private static <ECS_TYPE> System<ECS_TYPE>[] sort(@Nonnull List<System<ECS_TYPE>> systems) {
         int count = systems.size();
         // after.get(i) holds the systems that must run after system i. waitingOn[i] counts the
         // systems that must run before system i and have not been placed yet.
         List<Set<Integer>> after = new ArrayList<>(count);
         int[] waitingOn = new int[count];

         for (int i = 0; i < count; i++) {
            after.add(new HashSet<>());
         }

         for (int i = 0; i < count; i++) {
            System<ECS_TYPE> system = systems.get(i);
            List<Dependency<ECS_TYPE>> dependencies = new ArrayList<>(system.getDependencies());
            // Group dependencies apply to every member as if each member had declared them itself.
            if (system.getGroup() != null) {
               dependencies.addAll(system.getGroup().getDependencies());
            }

            for (Dependency<ECS_TYPE> dependency : dependencies) {
               for (int j = 0; j < count; j++) {
                  if (j != i && dependency.appliesTo(systems.get(j))) {
                     // BEFORE puts the declaring system i first; any other order puts the matched
                     // system j first.
                     int first = dependency.getOrder() == Order.BEFORE ? i : j;
                     int second = first == i ? j : i;
                     // The set drops an edge seen twice, for example when both systems declare the
                     // same constraint, so waitingOn is not counted twice.
                     if (after.get(first).add(second)) {
                        waitingOn[second]++;
                     }
                  }
               }
            }
         }

         System<ECS_TYPE>[] sorted = new System[count];
         boolean[] done = new boolean[count];

         for (int n = 0; n < count; n++) {
            int next = -1;

            // Picks the lowest-index ready system each round, which keeps registration order among
            // unconstrained systems. Example: with A, B and C registered in that order and C
            // declaring BEFORE for A, A waits on one, so the order comes out B, C, A.
            for (int i = 0; i < count && next < 0; i++) {
               if (!done[i] && waitingOn[i] == 0) {
                  next = i;
               }
            }

            if (next < 0) {
               // No ready system means a cycle among those left. The message lists every unplaced
               // system, which can include systems only waiting behind the cycle.
               List<String> cycle = new ArrayList<>();

               for (int i = 0; i < count; i++) {
                  if (!done[i]) {
                     cycle.add(systems.get(i).getClass().getName());
                  }
               }

               throw new IllegalStateException("Systems have cyclic dependencies: " + cycle);
            }

            done[next] = true;
            sorted[n] = systems.get(next);

            for (int later : after.get(next)) {
               // Placing next releases the systems that were waiting on it.
               waitingOn[later]--;
            }
         }

         return sorted;
      }
   }
}
