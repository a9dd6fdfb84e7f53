/*
 * Declares the contract for a waypoint on a prefab path, adding to the general path waypoint the
 * hooks for setup, setting its order, marking it for saving and replacement, plus lookups of its
 * entity UUID and parent path.
 */
package com.hypixel.hytale.builtin.path.waypoint;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.server.core.universe.world.path.IPath;
import com.hypixel.hytale.server.core.universe.world.path.IPathWaypoint;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface IPrefabPathWaypoint extends IPathWaypoint {
   void onReplaced();

   void setOrder(int order);

   void markNeedsSave();

   /**
    * The result is nullable, so callers must handle a waypoint that returns no entity UUID.
    */
   @Nullable
   UUID getEntityUuid(@Nonnull ComponentAccessor<EntityStore> componentAccessor);

   void initialise(@Nonnull UUID pathId, @Nonnull String pathName, int index, double pauseTime, float observationAngle, int worldGenId, @Nonnull ComponentAccessor<EntityStore> componentAccessor);

   IPath<IPrefabPathWaypoint> getParentPath();
}
