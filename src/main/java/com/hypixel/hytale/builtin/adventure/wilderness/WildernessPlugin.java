/*
 * Sets up wilderness tracking across both stores. On the chunk side, it registers the wilderness
 * tracker resource and the bed and bench marker systems, plus a ticking system that rebuilds the
 * tracker from loaded markers whenever it is disabled. On the entity side, every player is given a
 * Wilderness component, and each tick another system updates that component from the player's
 * block position and the world's tracker. The marker systems feed the tracker, which the
 * per-player update reads.
 */
package com.hypixel.hytale.builtin.adventure.wilderness;

import com.hypixel.hytale.builtin.adventure.wilderness.component.Wilderness;
import com.hypixel.hytale.builtin.adventure.wilderness.component.WildernessLocation;
import com.hypixel.hytale.builtin.adventure.wilderness.resource.WildernessTracker;
import com.hypixel.hytale.builtin.adventure.wilderness.system.WildernessTrackerSystems;
import com.hypixel.hytale.builtin.adventure.wilderness.system.markers.BedMarkerSystems;
import com.hypixel.hytale.builtin.adventure.wilderness.system.markers.BenchMarkerSystems;
import com.hypixel.hytale.builtin.adventure.worldevents.condition.location.EventLocation;
import com.hypixel.hytale.builtin.crafting.CraftingPlugin;
import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.HolderSystem;
import com.hypixel.hytale.component.system.tick.TickingSystem;
import com.hypixel.hytale.math.util.MathUtil;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * Wilderness: the "WildernessLocation" event location, a tracker per world of the markers of civilisation (owned
 * beds, benches) kept by the marker systems and filled from the loaded markers while it is disabled, and the wild
 * cells around each player, recomputed every tick.
 */
public class WildernessPlugin extends JavaPlugin {
   @Nonnull
   public static final PluginManifest MANIFEST = PluginManifest.corePlugin(WildernessPlugin.class).depends(CraftingPlugin.class).build();
   private static WildernessPlugin instance;
   private ComponentType<EntityStore, Wilderness> wildernessComponentType;
   private ResourceType<ChunkStore, WildernessTracker> trackerResourceType;

   public WildernessPlugin(@Nonnull JavaPluginInit init) {
      super(init);
      instance = this;
   }

   public static WildernessPlugin get() {
      return instance;
   }

   @Override
   protected void setup() {
      // Registers the wilderness event location config under WildernessLocation.ID, so event
      // location configs of that type decode to this class.
      this.getCodecRegistry(EventLocation.Config.TYPE_CODEC).register(WildernessLocation.ID, WildernessLocation.Config.class, WildernessLocation.Config.CODEC);
      // Created through the no-argument constructor; no codec is given, so the component is not
      // persisted.
      this.wildernessComponentType = this.getEntityStoreRegistry().registerComponent(Wilderness.class, Wilderness::new);
      // One tracker per chunk store, also created empty and not persisted.
      this.trackerResourceType = this.getChunkStoreRegistry().registerResource(WildernessTracker.class, WildernessTracker::new);
      // Bed and bench each get an entity-level and a component-level system on the chunk store;
      // the tracker's contents come from these systems.
      this.getChunkStoreRegistry().registerSystem(new BedMarkerSystems.EntitySystem());
      this.getChunkStoreRegistry().registerSystem(new BedMarkerSystems.ComponentSystem());
      this.getChunkStoreRegistry().registerSystem(new BenchMarkerSystems.EntitySystem());
      this.getChunkStoreRegistry().registerSystem(new BenchMarkerSystems.ComponentSystem());
      // The handlers are built once and shared by every store's rebuild below.
      List<WildernessTrackerSystems.ReloadHandler<?>> reloadHandlers = List.of(BedMarkerSystems.createReloadHandler(), BenchMarkerSystems.createReloadHandler());
      // The resource type is copied into a local for the anonymous system to capture.
      ResourceType<ChunkStore, WildernessTracker> trackerType = this.trackerResourceType;
      this.getChunkStoreRegistry().registerSystem(new TickingSystem<ChunkStore>() {
         @Override
         public void tick(float dt, int systemIndex, @Nonnull Store<ChunkStore> store) {
            WildernessTracker tracker = store.getResource(trackerType);
            // The check runs every tick but does work only while the tracker is disabled.
            if (tracker.isDisabled()) {
               // The order matters: the tracker is cleared first, then every handler refills it
               // from the loaded markers, and only then is it enabled, so it is not used while
               // half-built.
               tracker.reset();
               reloadHandlers.forEach(handler -> handler.reload(store));
               tracker.enable();
            }
         }
      });
      ComponentType<EntityStore, Wilderness> wildernessType = this.wildernessComponentType;
      // Reacts only to entities with a Player component.
      this.getEntityStoreRegistry().registerSystem(new HolderSystem<EntityStore>() {
         @Override
         public Query<EntityStore> getQuery() {
            return Player.getComponentType();
         }

         @Override
         public void onEntityAdd(@Nonnull Holder<EntityStore> holder, @Nonnull AddReason reason, @Nonnull Store<EntityStore> store) {
            // Ensures rather than adds, so a player that already carries a Wilderness component
            // keeps it.
            holder.ensureComponent(wildernessType);
         }

         // Nothing happens on removal; the component leaves with the entity.
         @Override
         public void onEntityRemoved(@Nonnull Holder<EntityStore> holder, @Nonnull RemoveReason reason, @Nonnull Store<EntityStore> store) {
         }
      });
      this.getEntityStoreRegistry().registerSystem(new TickingSystem<EntityStore>() {
         @Override
         public void tick(float dt, int systemIndex, @Nonnull Store<EntityStore> store) {
            // The tracker comes from the world that owns this entity store, linking the entity
            // side to the chunk-side resource.
            WildernessTracker tracker = WildernessTracker.getTracker(store.getExternalData().getWorld());
            // Only entities with both a Wilderness and a transform are visited, which in practice
            // are the players set up above.
            store.forEachChunk(Query.and(wildernessType, TransformComponent.getComponentType()), (chunk, commandBuffer) -> {
               for (int i = 0; i < chunk.size(); i++) {
                  Vector3d position = chunk.getComponent(i, TransformComponent.getComponentType()).getPosition();
                  // Position coordinates are floored to block coordinates, so the update is keyed
                  // to the containing block; for example, x -0.3 becomes -1, not 0.
                  chunk.getComponent(i, wildernessType).update(MathUtil.floor(position.x), MathUtil.floor(position.y), MathUtil.floor(position.z), tracker);
               }
            });
         }
      });
   }

   @Nonnull
   public ComponentType<EntityStore, Wilderness> getWildernessComponentType() {
      return this.wildernessComponentType;
   }

   @Nonnull
   public ResourceType<ChunkStore, WildernessTracker> getTrackerResourceType() {
      return this.trackerResourceType;
   }
}
