/*
 * Wires four systems around one Grid resource. EnsureVisible gives every entity with a transform a
 * Visible as it is added. AddRemove hands Visible entities a grid slot and binds EntityViewers to
 * the grid. UpdateVisible moves slots to current positions and resets per-tick state.
 * CollectVisible, ordered after it, scans and diffs for each viewer. The Visible maps are the
 * shared output and hold each tick's result once CollectVisible has run.
 */
package com.hypixel.hytale.server.core.modules.entity.tracker;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Resource;
import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.SystemType;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.SystemDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.HolderSystem;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Works out which entities each viewer can see. Entities with {@link Visible} are kept in a
 * {@link VisibilityGrid}; each tick every {@link EntityViewer} scans it within its view radius,
 * the registered {@link EntityVisibilityFilter}s drop what they hide, and the result is diffed
 * against the last tick into each target's {@code visibleTo} and {@code newlyVisibleTo}. Systems
 * in {@link #QUEUE_UPDATE_GROUP} run after that and may read both maps.
 */
public class EntityTrackerSystems {
   /**
    * Registered once, when the class initialises, on the shared EntityStore registry.
    */
   public static final SystemGroup<EntityStore> QUEUE_UPDATE_GROUP = EntityStore.REGISTRY
      .registerSystemGroup(Set.of(new SystemDependency<>(Order.AFTER, EntityTrackerSystems.CollectVisible.class)));

   /**
    * Marks an entity that viewers can see, and records who sees it.
    */
   public static class Visible implements Component<EntityStore> {
      /**
       * The viewers that see this entity, by the viewer's ref.
       */
      @Nonnull
      public final Map<Ref<EntityStore>, EntityTrackerSystems.EntityViewer> visibleTo = new HashMap<>();
      /**
       * The viewers that started seeing this entity during the current tick.
       */
      @Nonnull
      public final Map<Ref<EntityStore>, EntityTrackerSystems.EntityViewer> newlyVisibleTo = new HashMap<>();
      /**
       * This entity's grid slot, -1 while it has none: before AddRemove allocates one and after it
       * releases it. UpdateVisible skips entities at -1, so they are never moved in the grid.
       */
      private int slot = -1;

      @Nonnull
      @Override
      public Visible clone() {
         // A copy starts empty, with no viewers and no slot; AddRemove gives it a slot when the
         // copied entity is added.
         return new Visible();
      }
   }

   /**
    * Lets an entity (a player) see the visible entities within its view radius.
    */
   public static class EntityViewer implements Component<EntityStore> {
      private final double viewRadius;
      /**
       * Created and bound when the entity is added, then unbound and cleared on removal; while it
       * is null, CollectVisible skips this viewer.
       */
      @Nullable
      private VisibilityGrid.Viewer<Ref<EntityStore>> gridViewer;

      public EntityViewer(double viewRadius) {
         this.viewRadius = viewRadius;
      }

      @Nonnull
      @Override
      public EntityViewer clone() {
         // Only the radius is copied; the new viewer is bound again when its entity is added.
         return new EntityViewer(this.viewRadius);
      }
   }

   /**
    * The store's grid of visible entities. {@code slotCount} bounds every slot handed out.
    */
   public static class Grid implements Resource<EntityStore> {
      @Nonnull
      final VisibilityGrid<Ref<EntityStore>, Ref<EntityStore>> grid = new VisibilityGrid<>();
      /**
       * Grows to one past the highest slot ever allocated and never shrinks, so loops up to it
       * cover every live slot. Allocating slots 0, 1 and 2 gives 3, and releasing slot 1 leaves it
       * at 3.
       */
      int slotCount;

      @Nonnull
      @Override
      public Grid clone() {
         // A copy is a new empty grid; slots and bound viewers are not carried over.
         return new Grid();
      }
   }

   /**
    * Makes every entity that has a place in the world (a transform) visible as it enters the store.
    */
   public static class EnsureVisible extends HolderSystem<EntityStore> {
      @Nonnull
      private final ComponentType<EntityStore, Visible> visibleComponentType;

      public EnsureVisible(@Nonnull ComponentType<EntityStore, Visible> visibleComponentType) {
         this.visibleComponentType = visibleComponentType;
      }

      @Nonnull
      @Override
      public Query<EntityStore> getQuery() {
         // Matches any entity with a transform, whatever else it has.
         return TransformComponent.getComponentType();
      }

      @Override
      public void onEntityAdd(@Nonnull Holder<EntityStore> holder, @Nonnull AddReason reason, @Nonnull Store<EntityStore> store) {
         // ensureComponent leaves an existing Visible as it is, so entities added with one keep
         // it.
         holder.ensureComponent(this.visibleComponentType);
      }

      @Override
      public void onEntityRemoved(@Nonnull Holder<EntityStore> holder, @Nonnull RemoveReason reason, @Nonnull Store<EntityStore> store) {
      }
   }

   /**
    * Gives a visible entity a grid slot while it is in the store, and binds viewers to the grid.
    */
   public static class AddRemove extends RefSystem<EntityStore> {
      @Nonnull
      private final ComponentType<EntityStore, Visible> visibleComponentType;
      @Nonnull
      private final ComponentType<EntityStore, EntityViewer> viewerComponentType;
      @Nonnull
      private final ResourceType<EntityStore, Grid> gridResourceType;
      @Nonnull
      private final Query<EntityStore> query;

      public AddRemove(
         @Nonnull ComponentType<EntityStore, Visible> visibleComponentType,
         @Nonnull ComponentType<EntityStore, EntityViewer> viewerComponentType,
         @Nonnull ResourceType<EntityStore, Grid> gridResourceType
      ) {
         this.visibleComponentType = visibleComponentType;
         this.viewerComponentType = viewerComponentType;
         this.gridResourceType = gridResourceType;
         // Either component brings an entity here; one that has both gets a slot and a grid
         // viewer.
         this.query = Query.or(visibleComponentType, viewerComponentType);
      }

      @Nonnull
      @Override
      public Query<EntityStore> getQuery() {
         return this.query;
      }

      @Override
      public void onEntityAdded(
         @Nonnull Ref<EntityStore> ref, @Nonnull AddReason reason, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer
      ) {
         Grid grid = store.getResource(this.gridResourceType);
         Visible visible = commandBuffer.getComponent(ref, this.visibleComponentType);
         if (visible != null) {
            // The slot the grid returns is what UpdateVisible later moves and CollectVisible
            // indexes; slotCount is raised to cover it.
            visible.slot = grid.grid.allocate(ref);
            grid.slotCount = Math.max(grid.slotCount, visible.slot + 1);
         }

         EntityViewer viewer = commandBuffer.getComponent(ref, this.viewerComponentType);
         if (viewer != null) {
            // Each viewer gets a new grid viewer keyed by its own ref; binding it is what lets
            // CollectVisible process this entity.
            viewer.gridViewer = new VisibilityGrid.Viewer<>(ref);
            grid.grid.bind(viewer.gridViewer);
         }
      }

      @Override
      public void onEntityRemove(
         @Nonnull Ref<EntityStore> ref, @Nonnull RemoveReason reason, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer
      ) {
         Grid grid = store.getResource(this.gridResourceType);
         Visible visible = commandBuffer.getComponent(ref, this.visibleComponentType);
         // Checking the slot keeps a second removal from releasing a slot the entity no longer
         // owns; setting it to -1 marks the release.
         if (visible != null && visible.slot >= 0) {
            grid.grid.release(visible.slot, (viewerRef, target) -> {});
            visible.slot = -1;
         }

         EntityViewer viewer = commandBuffer.getComponent(ref, this.viewerComponentType);
         // Unbinding and clearing the field means a removed viewer is never scanned again, and the
         // null check makes repeated removal harmless.
         if (viewer != null && viewer.gridViewer != null) {
            grid.grid.unbind(viewer.gridViewer);
            viewer.gridViewer = null;
         }
      }
   }

   /**
    * Moves each visible entity to its current position in the grid, forgets viewers that are gone
    * and starts the tick with no newly visible viewers.
    */
   public static class UpdateVisible extends EntityTickingSystem<EntityStore> {
      @Nonnull
      private final ComponentType<EntityStore, Visible> visibleComponentType;
      @Nonnull
      private final ResourceType<EntityStore, Grid> gridResourceType;
      @Nonnull
      private final Query<EntityStore> query;

      public UpdateVisible(@Nonnull ComponentType<EntityStore, Visible> visibleComponentType, @Nonnull ResourceType<EntityStore, Grid> gridResourceType) {
         this.visibleComponentType = visibleComponentType;
         this.gridResourceType = gridResourceType;
         this.query = Query.and(visibleComponentType, TransformComponent.getComponentType());
      }

      @Nonnull
      @Override
      public Query<EntityStore> getQuery() {
         return this.query;
      }

      @Override
      public void tick(
         float dt, int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer
      ) {
         Visible visible = archetypeChunk.getComponent(index, this.visibleComponentType);
         // Cleared here, before CollectVisible runs, so newlyVisibleTo only holds viewers gained
         // in this tick.
         visible.newlyVisibleTo.clear();
         // Drops viewer refs that are no longer valid, so a removed viewer does not stay in
         // visibleTo.
         visible.visibleTo.keySet().removeIf(viewerRef -> !viewerRef.isValid());
         if (visible.slot >= 0) {
            Vector3d position = archetypeChunk.getComponent(index, TransformComponent.getComponentType()).getPosition();
            // Moves the slot to the entity's position every tick, so the next scan sees where the
            // entity is now.
            store.getResource(this.gridResourceType).grid.update(visible.slot, position.x, position.y, position.z, 0.0);
         }
      }
   }

   /**
    * For each viewer: scans the grid around it, lets the visibility filters that apply to it hide
    * candidates, then records who entered and left its view on the targets' {@link Visible}.
    */
   public static class CollectVisible extends EntityTickingSystem<EntityStore> {
      @Nonnull
      private final ComponentType<EntityStore, Visible> visibleComponentType;
      @Nonnull
      private final ComponentType<EntityStore, EntityViewer> viewerComponentType;
      @Nonnull
      private final ResourceType<EntityStore, Grid> gridResourceType;
      @Nonnull
      private final SystemType<EntityStore, EntityVisibilityFilter> filterSystemType;
      @Nonnull
      private final Query<EntityStore> query;

      public CollectVisible(
         @Nonnull ComponentType<EntityStore, Visible> visibleComponentType,
         @Nonnull ComponentType<EntityStore, EntityViewer> viewerComponentType,
         @Nonnull ResourceType<EntityStore, Grid> gridResourceType,
         @Nonnull SystemType<EntityStore, EntityVisibilityFilter> filterSystemType
      ) {
         this.visibleComponentType = visibleComponentType;
         this.viewerComponentType = viewerComponentType;
         this.gridResourceType = gridResourceType;
         this.filterSystemType = filterSystemType;
         this.query = Query.and(viewerComponentType, TransformComponent.getComponentType());
      }

      @Nonnull
      @Override
      public Set<Dependency<EntityStore>> getDependencies() {
         // Runs after UpdateVisible, so scans use this tick's positions and newlyVisibleTo starts
         // empty.
         return Set.of(new SystemDependency<>(Order.AFTER, EntityTrackerSystems.UpdateVisible.class));
      }

      @Nonnull
      @Override
      public Query<EntityStore> getQuery() {
         return this.query;
      }

      @Override
      public void tick(
         float dt, int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer
      ) {
         EntityViewer viewer = archetypeChunk.getComponent(index, this.viewerComponentType);
         VisibilityGrid.Viewer<Ref<EntityStore>> gridViewer = viewer.gridViewer;
         if (gridViewer == null) {
            // A viewer that is not bound yet, or is already unbound, is skipped.
            return;
         }

         Grid grid = store.getResource(this.gridResourceType);
         Vector3d position = archetypeChunk.getComponent(index, TransformComponent.getComponentType()).getPosition();
         // Scans around the viewer's own position out to its radius; the candidates tested below
         // come from this scan.
         grid.grid.scan(gridViewer, position.x, position.y, position.z, viewer.viewRadius, 0.0);
         ComponentRegistry.Data<EntityStore> data = store.getRegistry().getData();
         // The bit set lists the registry indexes of every system of the filter type; each one is
         // fetched by index below.
         BitSet filters = data.getSystemIndexesForType(this.filterSystemType);

         for (int systemIndex = filters.nextSetBit(0); systemIndex >= 0; systemIndex = filters.nextSetBit(systemIndex + 1)) {
            EntityVisibilityFilter filter = data.getSystem(systemIndex, this.filterSystemType);
            // A filter applies only when its query matches the viewer's archetype and appliesTo
            // accepts this viewer; otherwise it hides nothing.
            if (filter.test(store.getRegistry(), archetypeChunk.getArchetype()) && filter.appliesTo(archetypeChunk, index, commandBuffer)) {
               // Walks every slot up to slotCount and tests only candidates, so a filter's cost
               // grows with slotCount for each viewer it applies to.
               for (int slot = 0; slot < grid.slotCount; slot++) {
                  if (gridViewer.isCandidate(slot) && filter.isHidden(archetypeChunk, index, grid.grid.get(slot), commandBuffer)) {
                     gridViewer.exclude(slot);
                  }
               }
            }
         }

         // The viewer's ref is the key under which it appears in the targets' maps.
         Ref<EntityStore> viewerRef = archetypeChunk.getReferenceTo(index);
         // The first callback handles targets that entered view and the second those that left.
         // Entering adds the viewer to both maps, and leaving removes it from both. A target
         // without a Visible is skipped.
         grid.grid.diff(gridViewer, target -> {
            Visible visible = commandBuffer.getComponent(target, this.visibleComponentType);
            if (visible != null) {
               visible.visibleTo.put(viewerRef, viewer);
               visible.newlyVisibleTo.put(viewerRef, viewer);
            }
         }, target -> {
            Visible visible = commandBuffer.getComponent(target, this.visibleComponentType);
            if (visible != null) {
               visible.visibleTo.remove(viewerRef);
               visible.newlyVisibleTo.remove(viewerRef);
            }
         });
      }
   }
}
