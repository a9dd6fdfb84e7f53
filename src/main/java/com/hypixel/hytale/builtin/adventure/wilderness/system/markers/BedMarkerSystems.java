/*
 * Feeds respawn blocks into the shared wilderness tracker systems. The entity system, the
 * component system and the reload handler share one component type and one predicate, so all three
 * paths agree on which blocks count.
 */
package com.hypixel.hytale.builtin.adventure.wilderness.system.markers;

import com.hypixel.hytale.builtin.adventure.wilderness.system.WildernessTrackerSystems;
import com.hypixel.hytale.server.core.universe.world.meta.state.RespawnBlock;

import java.util.function.Predicate;

public final class BedMarkerSystems {
  /**
   * A block with a null owner UUID fails the predicate, and any non-null owner passes.
   */
  private static final Predicate<RespawnBlock> OWNED = block -> (block.getOwnerUUID() != null);
  
  private BedMarkerSystems() {}
  
  public static final class EntitySystem extends WildernessTrackerSystems.EntityAddRemove<RespawnBlock> {
    public EntitySystem() {
      super(RespawnBlock.getComponentType(), BedMarkerSystems.OWNED);
    }
  }
  
  public static final class ComponentSystem extends WildernessTrackerSystems.ComponentAddRemove<RespawnBlock> {
    public ComponentSystem() {
      super(RespawnBlock.getComponentType(), BedMarkerSystems.OWNED);
    }
  }
  
  public static WildernessTrackerSystems.ReloadHandler<RespawnBlock> createReloadHandler() {
    return new WildernessTrackerSystems.ReloadHandler<>(RespawnBlock.getComponentType(), OWNED);
  }
}
