/*
 * Tests entity visibility tracking, using viewers that carry an EntityViewer with a 32-unit radius
 * and targets that carry the Visible component. The first test builds a bare world store and ticks
 * it by hand. It reads which viewers appear in each target's visibleTo and newlyVisibleTo maps
 * before and after targets are moved. The second test runs a full BuiltinTestServer with two
 * joined players and reads visibility on the world's thread through seen, polling with await until
 * tracking catches up. The test filter is registered in the static EntityStore.REGISTRY and
 * removed in finally, so it does not stay registered for later tests.
 */
package com.hypixel.hytale.server.core.modules.entity.tracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.builtin.BuiltinTestServer;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.Invulnerable;
import com.hypixel.hytale.server.core.modules.entity.component.Spectating;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EntityTrackerSystemsTest {
   @TempDir
   Path dir;

   /**
    * Spectating viewers do not see invulnerable entities.
    */
   static class HideInvulnerableFromSpectators extends EntityVisibilityFilter {
      /**
       * The query limits the filter to viewers carrying Spectating, so the plain viewer in the
       * test is never filtered and still sees the invulnerable target.
       */
      @Override
      public Query<EntityStore> getQuery() {
         return Spectating.getComponentType();
      }

      /**
       * Every viewer matched by the query is subject to the filter; there is no further per-viewer
       * condition.
       */
      @Override
      public boolean appliesTo(ArchetypeChunk<EntityStore> archetypeChunk, int index, CommandBuffer<EntityStore> commandBuffer) {
         return true;
      }

      /**
       * A target is hidden whenever it has an Invulnerable component, read through the command
       * buffer rather than the store.
       */
      @Override
      public boolean isHidden(ArchetypeChunk<EntityStore> archetypeChunk, int index, Ref<EntityStore> target, CommandBuffer<EntityStore> commandBuffer) {
         return commandBuffer.getComponent(target, Invulnerable.getComponentType()) != null;
      }
   }

   /**
    * All entities sit on the x axis and both viewers are at the origin with radius 32, so each
    * target's x is its distance: near at 10 and the invulnerable one at 5 are in range, while far
    * at 40 is not. After the move, near at 100 is out of range and far at 20 is in.
    */
   @Test
   void viewersSeeVisibleEntitiesInRangeThatNoApplicableFilterHides() throws Exception {
      // Creates the server instance with its config file placed in the per-test temporary
      // directory.
      new HytaleServer(this.dir.resolve("config.json"));
      PluginManager plugins = new PluginManager();
      // EntityModule must be set up before the helpers call EntityModule.get() for the viewer and
      // Visible component types.
      plugins.setup(List.of(EntityModule.class));
      HideInvulnerableFromSpectators filter = new HideInvulnerableFromSpectators();
      EntityStore.REGISTRY.registerSystem(filter);
      try {
         Store<EntityStore> store = new World("test", this.dir, new WorldConfig()).getEntityStore().getStore();
         Ref<EntityStore> viewer = viewer(store, false);
         Ref<EntityStore> spectator = viewer(store, true);
         Ref<EntityStore> near = target(store, 10.0, false);
         Ref<EntityStore> far = target(store, 40.0, false);
         Ref<EntityStore> invulnerable = target(store, 5.0, true);
         // A single tick is what fills the Visible maps; nothing is read before it.
         store.tick(0.05F);

         // On the first tick no viewer has seen near before, so every viewer in range is also
         // newly visible.
         assertEquals(Set.of(viewer, spectator), visible(store, near).newlyVisibleTo.keySet());
         assertEquals(Set.of(), visible(store, far).visibleTo.keySet());
         assertEquals(Set.of(viewer), visible(store, invulnerable).visibleTo.keySet());

         store.getComponent(near, TransformComponent.getComponentType()).getPosition().x = 100.0;
         store.getComponent(far, TransformComponent.getComponentType()).getPosition().x = 20.0;
         store.tick(0.05F);
         assertEquals(Set.of(), visible(store, near).visibleTo.keySet());
         assertEquals(Set.of(viewer, spectator), visible(store, far).newlyVisibleTo.keySet());
         // The invulnerable target was already seen by the viewer on the previous tick, so the
         // second tick adds no newly visible viewer for it.
         assertTrue(visible(store, invulnerable).newlyVisibleTo.isEmpty());
         assertEquals(Set.of(viewer), visible(store, invulnerable).visibleTo.keySet());
      } finally {
         EntityStore.REGISTRY.unregisterSystem(filter);
         plugins.shutdown();
      }
   }

   @Test
   void joinedPlayersAndSpawnedEntitiesAreSeenWithinTheViewRadius() throws Exception {
      // Try-with-resources closes the server, and its world thread, at the end of the test.
      try (BuiltinTestServer server = new BuiltinTestServer(this.dir)) {
         // The second player's packets are discarded, and the join is given at most ten seconds to
         // complete.
         PlayerRef second = Universe.get().joinPlayer(UUID.randomUUID(), "Second", new PacketHandler(packet -> {})).get(10L, TimeUnit.SECONDS);
         Ref<EntityStore> a = server.player.getReference();
         Ref<EntityStore> b = second.getReference();
         Store<EntityStore> store = server.world.getEntityStore().getStore();
         // Tracking on the full server runs on the world's own schedule, so both directions are
         // polled until each player sees the other.
         BuiltinTestServer.await(() -> seen(server, a, b) && seen(server, b, a));
         assertTrue(seen(server, a, b) && seen(server, b, a));

         // Spawned beside both players with nothing but a place in the world.
         Holder<EntityStore> holder = EntityStore.REGISTRY.newHolder();
         // Only a transform is added, yet seen reads this entity's Visible component, so the test
         // expects that component to be present after spawning.
         holder.addComponent(TransformComponent.getComponentType(), new TransformComponent(new Vector3d(0.5, 128.0, 4.5), new Rotation3f()));
         // The store belongs to the world's thread, so the entity is added there through onWorld.
         Ref<EntityStore> between = server.onWorld(() -> store.addEntity(holder, AddReason.SPAWN));
         BuiltinTestServer.await(() -> seen(server, between, a) && seen(server, between, b));
         assertTrue(seen(server, between, a) && seen(server, between, b));

         // Moving b to x = 1000 puts it far outside the view radius, so visibility should drop
         // both ways while the spawned entity stays seen by a.
         server.onWorld(() -> store.getComponent(b, TransformComponent.getComponentType()).getPosition().x = 1000.0);
         BuiltinTestServer.await(() -> !seen(server, a, b));
         assertTrue(!seen(server, a, b) && !seen(server, b, a) && seen(server, between, a));
      }
   }

   /** Whether the viewer sees the target, read on the world's thread. */
   private static boolean seen(BuiltinTestServer server, Ref<EntityStore> target, Ref<EntityStore> viewer) {
      try {
         // Uses the target's own store and runs the lookup on the world thread so the Visible maps
         // are not read while tracking updates them.
         return server.onWorld(() -> visible(target.getStore(), target).visibleTo.containsKey(viewer));
      } catch (Exception e) {
         // Checked exceptions from onWorld are rethrown unchecked so seen can be called inside
         // lambdas such as the await conditions.
         throw new IllegalStateException(e);
      }
   }

   /**
    * Places a viewer at the origin with radius 32; adding Spectating puts it under the test
    * filter's query.
    */
   private static Ref<EntityStore> viewer(Store<EntityStore> store, boolean spectating) {
      Holder<EntityStore> holder = at(0.0);
      holder.addComponent(EntityModule.get().getEntityViewerComponentType(), new EntityTrackerSystems.EntityViewer(32.0));
      if (spectating) {
         holder.ensureComponent(Spectating.getComponentType());
      }

      return store.addEntity(holder, AddReason.SPAWN);
   }

   /**
    * The Visible component makes the entity a tracking target, and Invulnerable makes the test
    * filter hide it from spectators.
    */
   private static Ref<EntityStore> target(Store<EntityStore> store, double x, boolean invulnerable) {
      Holder<EntityStore> holder = at(x);
      holder.ensureComponent(EntityModule.get().getVisibleComponentType());
      if (invulnerable) {
         holder.ensureComponent(Invulnerable.getComponentType());
      }

      return store.addEntity(holder, AddReason.SPAWN);
   }

   /**
    * Builds a holder with a transform at (x, 0, 0) and a default rotation, so distance from the
    * origin equals x.
    */
   private static Holder<EntityStore> at(double x) {
      Holder<EntityStore> holder = EntityStore.REGISTRY.newHolder();
      holder.addComponent(TransformComponent.getComponentType(), new TransformComponent(new Vector3d(x, 0.0, 0.0), new Rotation3f()));
      return holder;
   }

   /**
    * Returns the target's Visible component, whose maps are keyed by viewer ref.
    */
   private static EntityTrackerSystems.Visible visible(Store<EntityStore> store, Ref<EntityStore> ref) {
      return store.getComponent(ref, EntityModule.get().getVisibleComponentType());
   }
}
