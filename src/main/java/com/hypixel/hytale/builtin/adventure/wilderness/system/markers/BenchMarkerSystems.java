/*
 * Hooks bench blocks into the shared wilderness tracker systems through an entity system, a
 * component system and a reload handler. All three use the same component type and the same
 * predicate.
 */
package com.hypixel.hytale.builtin.adventure.wilderness.system.markers;

import com.hypixel.hytale.builtin.adventure.wilderness.system.WildernessTrackerSystems;
import com.hypixel.hytale.builtin.crafting.component.BenchBlock;

import java.util.function.Predicate;

public final class BenchMarkerSystems {
  /**
   * The predicate returns false for every bench block, whatever its state.
   */
  private static final Predicate<BenchBlock> OWNED = block -> false;
  
  private BenchMarkerSystems() {}
  
  public static final class EntitySystem extends WildernessTrackerSystems.EntityAddRemove<BenchBlock> {
    public EntitySystem() {
      super(BenchBlock.getComponentType(), BenchMarkerSystems.OWNED);
    }
  }
  
  public static final class ComponentSystem extends WildernessTrackerSystems.ComponentAddRemove<BenchBlock> {
    public ComponentSystem() {
      super(BenchBlock.getComponentType(), BenchMarkerSystems.OWNED);
    }
  }
  
  /**
   * Each call builds a new handler over the same component type and predicate.
   */
  public static WildernessTrackerSystems.ReloadHandler<BenchBlock> createReloadHandler() {
    return new WildernessTrackerSystems.ReloadHandler<>(BenchBlock.getComponentType(), OWNED);
  }
}
