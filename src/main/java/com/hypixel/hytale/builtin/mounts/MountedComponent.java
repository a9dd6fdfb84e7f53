/*
 * Records on a rider its entity target or block target, the movement controller type to use while
 * mounted, and the passenger flag. All fields are final, so changing the mount means setting a new
 * instance, which TrackedMounted treats as leaving the old mount and joining the new one.
 */
package com.hypixel.hytale.builtin.mounts;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.MovementControllerType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * On an entity that rides something: the entity it rides, or the block entity of the block it sits or lies on, how
 * it moves while mounted, and whether it only rides along as a passenger (rather than driving).
 */
public class MountedComponent implements Component<EntityStore> {
   @Nullable
   private final Ref<EntityStore> mountedToEntity;
   @Nullable
   private final Ref<ChunkStore> mountedToBlock;
   @Nonnull
   private final MovementControllerType movementControllerType;
   private final boolean passenger;

   public MountedComponent(
      @Nullable Ref<EntityStore> mountedToEntity, @Nullable Ref<ChunkStore> mountedToBlock, @Nonnull MovementControllerType movementControllerType, boolean passenger
   ) {
      this.mountedToEntity = mountedToEntity;
      this.mountedToBlock = mountedToBlock;
      this.movementControllerType = movementControllerType;
      this.passenger = passenger;
   }

   @Nonnull
   public static ComponentType<EntityStore, MountedComponent> getComponentType() {
      return MountPlugin.getInstance().getMountedComponentType();
   }

   @Nullable
   public Ref<EntityStore> getMountedToEntity() {
      return this.mountedToEntity;
   }

   @Nullable
   public Ref<ChunkStore> getMountedToBlock() {
      return this.mountedToBlock;
   }

   @Nonnull
   public MovementControllerType getMovementControllerType() {
      return this.movementControllerType;
   }

   public boolean isPassenger() {
      return this.passenger;
   }

   @Nonnull
   @Override
   public MountedComponent clone() {
      // Shares both refs with this instance; only the wrapper is new.
      return new MountedComponent(this.mountedToEntity, this.mountedToBlock, this.movementControllerType, this.passenger);
   }
}
