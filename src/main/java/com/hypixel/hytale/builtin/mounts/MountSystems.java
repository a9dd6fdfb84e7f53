/*
 * Holds the mount systems. TrackedMounted responds to each add, replace or removal of a rider's
 * MountedComponent by adding the rider's ref to, or removing it from, the passenger list in the
 * ridden entity's MountedByComponent. Only entity mounts are tracked, so a MountedComponent whose
 * entity target is null changes no list. All writes go through the command buffer.
 */
package com.hypixel.hytale.builtin.mounts;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.RefChangeSystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The systems of mounting.
 */
public class MountSystems {
   /**
    * Keeps each ridden entity's {@link MountedByComponent} in step with the {@link MountedComponent}s of its riders.
    */
   public static class TrackedMounted extends RefChangeSystem<EntityStore, MountedComponent> {
      @Nonnull
      private final ComponentType<EntityStore, MountedComponent> mountedComponentType;
      @Nonnull
      private final ComponentType<EntityStore, MountedByComponent> mountedByComponentType;

      public TrackedMounted(
         @Nonnull ComponentType<EntityStore, MountedComponent> mountedComponentType, @Nonnull ComponentType<EntityStore, MountedByComponent> mountedByComponentType
      ) {
         this.mountedComponentType = mountedComponentType;
         this.mountedByComponentType = mountedByComponentType;
      }

      @Nonnull
      @Override
      public ComponentType<EntityStore, MountedComponent> componentType() {
         return this.mountedComponentType;
      }

      @Nonnull
      @Override
      public Query<EntityStore> getQuery() {
         // The component type drives the callbacks and also serves as the query, so only entities
         // with a MountedComponent are seen.
         return this.mountedComponentType;
      }

      @Override
      public void onComponentAdded(
         @Nonnull Ref<EntityStore> ref, @Nonnull MountedComponent component, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer
      ) {
         Ref<EntityStore> mount = component.getMountedToEntity();
         // A null or invalid mount, for example one already removed, is skipped, so no passenger
         // list is created for it.
         if (mount != null && mount.isValid()) {
            // Creates the mount's MountedByComponent if it has none, then appends this rider's
            // ref.
            commandBuffer.ensureAndGetComponent(mount, this.mountedByComponentType).getPassengers().add(ref);
         }
      }

      @Override
      public void onComponentSet(
         @Nonnull Ref<EntityStore> ref,
         @Nullable MountedComponent oldComponent,
         @Nonnull MountedComponent newComponent,
         @Nonnull Store<EntityStore> store,
         @Nonnull CommandBuffer<EntityStore> commandBuffer
      ) {
         // A replacement runs as a removal from the old mount, then an add to the new one. For
         // example, a rider moving from boat A to boat B leaves A's list and joins B's. When old
         // is null, only the add runs.
         if (oldComponent != null) {
            this.onComponentRemoved(ref, oldComponent, store, commandBuffer);
         }

         this.onComponentAdded(ref, newComponent, store, commandBuffer);
      }

      @Override
      public void onComponentRemoved(
         @Nonnull Ref<EntityStore> ref, @Nonnull MountedComponent component, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer
      ) {
         Ref<EntityStore> mount = component.getMountedToEntity();
         // Reads without ensuring, so a mount that never had a passenger list is not given one
         // just to remove from it.
         MountedByComponent mountedBy = mount != null && mount.isValid() ? commandBuffer.getComponent(mount, this.mountedByComponentType) : null;
         if (mountedBy != null) {
            // List.remove(Object) drops only the first matching ref.
            mountedBy.getPassengers().remove(ref);
         }
      }
   }
}
