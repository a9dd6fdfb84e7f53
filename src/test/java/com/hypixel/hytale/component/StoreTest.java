/*
 * Drives a Store through its system callbacks and records each call as a string in log, so every
 * test checks both which callbacks fire and in what order. Systems are registered on the registry,
 * some before the Store is built and some after the Store and its entities already exist. tracker
 * pairs a RefSystem on counted entities with a RefChangeSystem on Marker, and spawn adds entities
 * holding a Counter whose value names them in the log. The tests cover dependency ordering,
 * deferred command-buffer work, add, set and remove callbacks, and removal of child entities.
 */
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.dependency.SystemDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.HierarchyScope;
import com.hypixel.hytale.component.system.RefChangeSystem;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.component.system.tick.TickingSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StoreTest {
   private final ComponentRegistry<StoreTest> registry = new ComponentRegistry<>();
   private final ComponentType<StoreTest, Marker> markerType = this.registry.registerComponent(Marker.class, Marker::new);
   private final ComponentType<StoreTest, Counter> counterType = this.registry.registerComponent(Counter.class, Counter::new);
   /**
    * Shared by every system in a test; JUnit creates a fresh instance per test method, so each log
    * starts empty.
    */
   private final List<String> log = new ArrayList<>();

   @Test
   void systemsTickInDependencyOrder() {
      // Registered out of order. The expected log shows that firstSet and lastSet pin their
      // systems to the ends, that b waits for First, and that a, which has no dependency, stays
      // ahead of First.
      this.registry.registerSystem(new Logging("last", RootDependency.lastSet()));
      this.registry.registerSystem(new Logging("b", Set.of(new SystemDependency<>(Order.AFTER, First.class))));
      this.registry.registerSystem(new Logging("a", Set.of()));
      this.registry.registerSystem(new First());
      this.registry.registerSystem(new Logging("first", RootDependency.firstSet()));
      new Store<>(this.registry, this).tick(1.0F);
      assertEquals(List.of("first", "a", "First", "b", "last"), this.log);
   }

   @Test
   void commandBufferChangesLandAfterTheSystemInOrder() {
      Store<StoreTest> store = new Store<>(this.registry, this);
      Ref<StoreTest> first = this.spawn(store, 1);
      Ref<StoreTest> second = this.spawn(store, 2);
      // Registered after the entities already exist, yet the tick below still reaches them through
      // this tracker.
      this.registry.registerSystem(this.tracker(HierarchyScope.ROOT));
      this.registry.registerSystem(new EntityTickingSystem<StoreTest>() {
         @Override
         public Query<StoreTest> getQuery() {
            return StoreTest.this.counterType;
         }

         @Override
         public boolean isParallel(int archetypeChunkSize, int taskCount) {
            return true;
         }

         @Override
         public void tick(float dt, int index, @Nonnull ArchetypeChunk<StoreTest> chunk, @Nonnull Store<StoreTest> s, @Nonnull CommandBuffer<StoreTest> buffer) {
            Ref<StoreTest> ref = chunk.getReferenceTo(index);
            // Changing the store directly during this tick throws IllegalStateException, so the
            // change has to go through the command buffer.
            assertThrows(IllegalStateException.class, () -> s.addComponent(ref, StoreTest.this.markerType, new Marker()));
            buffer.putComponent(ref, StoreTest.this.markerType, new Marker());
            // Read now and captured by the lambda, so the queued run logs the entity's value as it
            // was at tick time.
            int value = chunk.getComponent(index, StoreTest.this.counterType).value;
            buffer.run(x -> StoreTest.this.log.add("run " + value));
            // The queued putComponent has not been applied yet, so the store still has no marker.
            assertNull(s.getComponent(ref, StoreTest.this.markerType));
         }
      });
      store.tick(1.0F);
      // Each entity's queued operations are applied in queue order. Marker 1 is added and "run 1"
      // logged before anything happens for entity 2.
      assertEquals(List.of("added marker 1", "run 1", "added marker 2", "run 2"), this.log);
      assertTrue(store.getArchetype(first).contains(this.markerType) && store.getArchetype(second).contains(this.markerType));
   }

   @Test
   void refAndChangeSystemsSeeAddsSetsAndRemoves() {
      this.registry.registerSystem(this.tracker(HierarchyScope.ROOT));
      Store<StoreTest> store = new Store<>(this.registry, this);
      Ref<StoreTest> ref = this.spawn(store, 7);
      Marker replaced = new Marker();
      // addComponent fires onComponentAdded. putComponent on a ref that already has a marker fires
      // onComponentSet with the previous instance, which the tracker logs as "(had old)".
      store.addComponent(ref, this.markerType, replaced);
      store.putComponent(ref, this.markerType, new Marker());
      store.removeComponent(ref, this.markerType);
      // Returns a Holder of the entity's components, so the counter value stays readable after the
      // ref has become invalid.
      Holder<StoreTest> removed = store.removeEntity(ref, RemoveReason.REMOVE);
      assertEquals(List.of("added 7", "added marker 7", "set marker 7 (had old)", "removed marker 7", "remove 7 REMOVE"), this.log);
      assertFalse(ref.isValid());
      assertEquals(7, removed.getComponent(this.counterType).value);
      // On the stale ref, getComponent throws while getComponentConcurrent returns null.
      assertThrows(IllegalStateException.class, () -> store.getComponent(ref, this.counterType));
      assertNull(store.getComponentConcurrent(ref, this.counterType));
   }

   @Test
   void removingAParentRemovesItsChildrenPerHierarchyScope() {
      List<String> rootOnly = new ArrayList<>();
      // The tracker uses HierarchyScope.ALL, so its RefSystem also sees the child. The second
      // RefSystem keeps the default scope, and rootOnly shows it sees only the parent.
      this.registry.registerSystem(this.tracker(HierarchyScope.ALL));
      this.registry.registerSystem(new RefSystem<StoreTest>() {
         @Override
         public Query<StoreTest> getQuery() {
            return StoreTest.this.counterType;
         }

         @Override
         public void onEntityAdded(@Nonnull Ref<StoreTest> ref, @Nonnull AddReason reason, @Nonnull Store<StoreTest> s, @Nonnull CommandBuffer<StoreTest> b) {
            rootOnly.add("add " + s.getComponent(ref, StoreTest.this.counterType).value);
         }

         @Override
         public void onEntityRemove(@Nonnull Ref<StoreTest> ref, @Nonnull RemoveReason reason, @Nonnull Store<StoreTest> s, @Nonnull CommandBuffer<StoreTest> b) {
            rootOnly.add("remove " + s.getComponent(ref, StoreTest.this.counterType).value);
         }
      });
      Store<StoreTest> store = new Store<>(this.registry, this);
      Ref<StoreTest> parent = this.spawn(store, 1);
      Holder<StoreTest> childHolder = this.registry.newHolder();
      childHolder.addComponent(this.counterType, new Counter(2));
      // The third argument makes the new entity a child of parent.
      Ref<StoreTest> child = store.addEntity(childHolder, AddReason.LOAD, parent);
      assertSame(parent, store.getParent(child));
      // Removing the parent also removes the child. Both get the parent's UNLOAD reason, and the
      // child's remove callback runs first.
      store.removeEntity(parent, RemoveReason.UNLOAD);
      assertFalse(child.isValid());
      assertEquals(List.of("added 1", "added 2", "remove 2 UNLOAD", "remove 1 UNLOAD"), this.log);
      assertEquals(List.of("add 1", "remove 1"), rootOnly);
   }

   @Nonnull
   private Ref<StoreTest> spawn(@Nonnull Store<StoreTest> store, int value) {
      Holder<StoreTest> holder = this.registry.newHolder();
      holder.addComponent(this.counterType, new Counter(value));
      return store.addEntity(holder, AddReason.SPAWN);
   }

   /**
    * A change system on markers that also logs adds and removes of counted entities.
    */
   @Nonnull
   private RefChangeSystem<StoreTest, Marker> tracker(@Nonnull HierarchyScope scope) {
      // Registers the entity-level RefSystem as a side effect; only the change system is returned,
      // and the caller registers it.
      this.registry.registerSystem(new RefSystem<StoreTest>() {
         @Override
         public Query<StoreTest> getQuery() {
            return StoreTest.this.counterType;
         }

         @Nonnull
         @Override
         public HierarchyScope getHierarchyScope() {
            return scope;
         }

         @Override
         public void onEntityAdded(@Nonnull Ref<StoreTest> ref, @Nonnull AddReason reason, @Nonnull Store<StoreTest> s, @Nonnull CommandBuffer<StoreTest> b) {
            StoreTest.this.log.add("added " + StoreTest.this.value(s, ref));
         }

         @Override
         public void onEntityRemove(@Nonnull Ref<StoreTest> ref, @Nonnull RemoveReason reason, @Nonnull Store<StoreTest> s, @Nonnull CommandBuffer<StoreTest> b) {
            StoreTest.this.log.add("remove " + StoreTest.this.value(s, ref) + " " + reason);
         }
      });
      // Restricted to counted entities, so value() finds a Counter in each callback.
      return new RefChangeSystem<>() {
         @Override
         public Query<StoreTest> getQuery() {
            return StoreTest.this.counterType;
         }

         @Nonnull
         @Override
         public ComponentType<StoreTest, Marker> componentType() {
            return StoreTest.this.markerType;
         }

         @Override
         public void onComponentAdded(@Nonnull Ref<StoreTest> ref, @Nonnull Marker c, @Nonnull Store<StoreTest> s, @Nonnull CommandBuffer<StoreTest> b) {
            StoreTest.this.log.add("added marker " + StoreTest.this.value(s, ref));
         }

         @Override
         public void onComponentSet(@Nonnull Ref<StoreTest> ref, Marker old, @Nonnull Marker c, @Nonnull Store<StoreTest> s, @Nonnull CommandBuffer<StoreTest> b) {
            // old equals c when the same instance is set again; only a distinct previous marker is
            // logged as "(had old)".
            StoreTest.this.log.add("set marker " + StoreTest.this.value(s, ref) + (old != null && old != c ? " (had old)" : ""));
         }

         @Override
         public void onComponentRemoved(@Nonnull Ref<StoreTest> ref, @Nonnull Marker c, @Nonnull Store<StoreTest> s, @Nonnull CommandBuffer<StoreTest> b) {
            StoreTest.this.log.add("removed marker " + StoreTest.this.value(s, ref));
         }
      };
   }

   /**
    * On a ref that is no longer valid this throws, as the removal test shows for getComponent.
    */
   private int value(@Nonnull Store<StoreTest> store, @Nonnull Ref<StoreTest> ref) {
      return store.getComponent(ref, this.counterType).value;
   }

   /**
    * Carries no data; its presence alone is what the change system tracks.
    */
   static final class Marker implements Component<StoreTest> {
      @Nonnull
      @Override
      public Component<StoreTest> clone() {
         return new Marker();
      }
   }

   static final class Counter implements Component<StoreTest> {
      int value;

      Counter() {
      }

      Counter(int value) {
         this.value = value;
      }

      @Nonnull
      @Override
      public Component<StoreTest> clone() {
         return new Counter(this.value);
      }
   }

   /**
    * A ticking system that only appends its name to the log, so its dependency set alone decides
    * where that name lands.
    */
   private class Logging extends TickingSystem<StoreTest> {
      @Nonnull
      private final String name;
      @Nonnull
      private final Set<Dependency<StoreTest>> dependencies;

      Logging(@Nonnull String name, @Nonnull Set<Dependency<StoreTest>> dependencies) {
         this.name = name;
         this.dependencies = dependencies;
      }

      @Nonnull
      @Override
      public Set<Dependency<StoreTest>> getDependencies() {
         return this.dependencies;
      }

      @Override
      public void tick(float dt, int systemIndex, @Nonnull Store<StoreTest> store) {
         StoreTest.this.log.add(this.name);
      }
   }

   /**
    * A class of its own, so a SystemDependency on First.class can name it.
    */
   private final class First extends Logging {
      First() {
         super("First", Set.of());
      }
   }
}
