/*
 * Keeps the WildernessTracker's column counts in step with the block entities that carry one
 * marker component type. Each system is given that component type and a predicate saying which
 * values of it count as a marker. The entity-level and component-level systems add or remove one
 * count through count(). count() locates the block's column through its BlockStateInfo and
 * ChunkSection. ReloadHandler only adds, so a refill must follow a tracker reset, or every marker
 * is counted twice.
 */
package com.hypixel.hytale.builtin.adventure.wilderness.system;

import com.hypixel.hytale.builtin.adventure.wilderness.resource.WildernessTracker;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.HierarchyScope;
import com.hypixel.hytale.component.system.RefChangeSystem;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.universe.world.chunk.section.ChunkSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Keeps a world's {@link WildernessTracker} up to date with the block entities of one marker component: a block
 * counts as a marker while its component passes the marker kind's test. {@link EntityAddRemove} follows whole block
 * entities, {@link ComponentAddRemove} the component being added, replaced or removed on them, and
 * {@link ReloadHandler} counts every loaded marker when the tracker is filled anew.
 */
public final class WildernessTrackerSystems {
   private WildernessTrackerSystems() {
   }

   /**
    * The world x and z of the block entity, or null when it is not bound to a loaded section.
    */
   @Nullable
   static int[] columnOf(@Nonnull Store<ChunkStore> store, @Nonnull Ref<ChunkStore> ref) {
      // The section reference must still be valid before its ChunkSection is read. Otherwise the
      // entity counts as unplaced and null is returned.
      BlockModule.BlockStateInfo info = store.getComponent(ref, BlockModule.BlockStateInfo.getComponentType());
      ChunkSection section = info != null && info.getSectionRef().isValid() ? store.getComponent(info.getSectionRef(), ChunkSection.getComponentType()) : null;
      if (section == null) {
         return null;
      }

      // info.getIndex() is the block's index inside its section. Its local x and z are combined
      // with the section's coordinates to give world block coordinates.
      return new int[]{
         ChunkUtil.worldCoordFromLocalCoord(section.getX(), ChunkUtil.xFromIndex(info.getIndex())),
         ChunkUtil.worldCoordFromLocalCoord(section.getZ(), ChunkUtil.zFromIndex(info.getIndex()))
      };
   }

   /**
    * Only the sign of delta matters: any positive value adds one marker, and zero or less removes
    * one.
    */
   static void count(@Nonnull Store<ChunkStore> store, @Nonnull Ref<ChunkStore> ref, int delta) {
      int[] column = columnOf(store, ref);
      // An entity with no loaded section changes no count, neither when added nor when removed.
      if (column != null) {
         // The tracker is read from the same chunk store the entity lives in, so each world keeps
         // its own counts.
         WildernessTracker tracker = store.getResource(WildernessTracker.getResourceType());
         if (delta > 0) {
            tracker.addMarker(column[0], column[1]);
         } else {
            tracker.removeMarker(column[0], column[1]);
         }
      }
   }

   /**
    * Counts markers when a whole block entity holding the component enters or leaves the store.
    */
   public abstract static class EntityAddRemove<T extends Component<ChunkStore>> extends RefSystem<ChunkStore> {
      @Nonnull
      private final ComponentType<ChunkStore, T> componentType;
      @Nonnull
      private final Predicate<T> isMarker;

      protected EntityAddRemove(@Nonnull ComponentType<ChunkStore, T> componentType, @Nonnull Predicate<T> isMarker) {
         this.componentType = componentType;
         this.isMarker = isMarker;
      }

      @Override
      public Query<ChunkStore> getQuery() {
         // The query is the component type itself, so only entities that carry the component reach
         // these callbacks.
         return this.componentType;
      }

      @Nonnull
      @Override
      public HierarchyScope getHierarchyScope() {
         return HierarchyScope.ALL;
      }

      @Override
      public void onEntityAdded(
         @Nonnull Ref<ChunkStore> ref, @Nonnull AddReason reason, @Nonnull Store<ChunkStore> store, @Nonnull CommandBuffer<ChunkStore> commandBuffer
      ) {
         // The component is read as stored when the entity is added. The predicate decides whether
         // this entity adds a count.
         if (this.isMarker.test(store.getComponent(ref, this.componentType))) {
            count(store, ref, 1);
         }
      }

      @Override
      public void onEntityRemove(
         @Nonnull Ref<ChunkStore> ref, @Nonnull RemoveReason reason, @Nonnull Store<ChunkStore> store, @Nonnull CommandBuffer<ChunkStore> commandBuffer
      ) {
         // Reads the component at removal, so an entity that was a marker removes the count it
         // added.
         if (this.isMarker.test(store.getComponent(ref, this.componentType))) {
            count(store, ref, -1);
         }
      }
   }

   /**
    * Counts changes to the component on entities that stay in the store: adding it, replacing its
    * value, or removing it.
    */
   public abstract static class ComponentAddRemove<T extends Component<ChunkStore>> extends RefChangeSystem<ChunkStore, T> {
      @Nonnull
      private final ComponentType<ChunkStore, T> componentType;
      @Nonnull
      private final Predicate<T> isMarker;

      protected ComponentAddRemove(@Nonnull ComponentType<ChunkStore, T> componentType, @Nonnull Predicate<T> isMarker) {
         this.componentType = componentType;
         this.isMarker = isMarker;
      }

      @Override
      public Query<ChunkStore> getQuery() {
         return this.componentType;
      }

      @Nonnull
      @Override
      public HierarchyScope getHierarchyScope() {
         return HierarchyScope.ALL;
      }

      @Nonnull
      @Override
      public ComponentType<ChunkStore, T> componentType() {
         return this.componentType;
      }

      @Override
      public void onComponentAdded(@Nonnull Ref<ChunkStore> ref, @Nonnull T component, @Nonnull Store<ChunkStore> store, @Nonnull CommandBuffer<ChunkStore> commandBuffer) {
         if (this.isMarker.test(component)) {
            count(store, ref, 1);
         }
      }

      @Override
      public void onComponentSet(
         @Nonnull Ref<ChunkStore> ref, @Nullable T oldComponent, @Nonnull T newComponent, @Nonnull Store<ChunkStore> store, @Nonnull CommandBuffer<ChunkStore> commandBuffer
      ) {
         // A missing old value counts as not a marker, so a set with no previous value acts like
         // an add.
         boolean was = oldComponent != null && this.isMarker.test(oldComponent);
         boolean is = this.isMarker.test(newComponent);
         // Only a change of marker status moves the count. A marker replaced by another marker
         // leaves it as it is, while a marker replaced by a non-marker gives -1.
         if (was != is) {
            count(store, ref, is ? 1 : -1);
         }
      }

      @Override
      public void onComponentRemoved(@Nonnull Ref<ChunkStore> ref, @Nonnull T component, @Nonnull Store<ChunkStore> store, @Nonnull CommandBuffer<ChunkStore> commandBuffer) {
         if (this.isMarker.test(component)) {
            count(store, ref, -1);
         }
      }
   }

   /**
    * Rebuilds the counts for one marker kind from the block entities already loaded, for use after
    * the tracker is reset.
    */
   public static class ReloadHandler<T extends Component<ChunkStore>> {
      @Nonnull
      private final ComponentType<ChunkStore, T> componentType;
      @Nonnull
      private final Predicate<T> isMarker;

      public ReloadHandler(@Nonnull ComponentType<ChunkStore, T> componentType, @Nonnull Predicate<T> isMarker) {
         this.componentType = componentType;
         this.isMarker = isMarker;
      }

      /**
       * Counts every loaded block entity of the component that is a marker.
       */
      public void reload(@Nonnull Store<ChunkStore> store) {
         // Visits each storage chunk that holds the component. The inner loop reads each entity's
         // component by its position in that chunk.
         store.forEachChunk(this.componentType, (chunk, commandBuffer) -> {
            for (int i = 0; i < chunk.size(); i++) {
               if (this.isMarker.test(chunk.getComponent(i, this.componentType))) {
                  count(store, chunk.getReferenceTo(i), 1);
               }
            }
         });
      }
   }
}
