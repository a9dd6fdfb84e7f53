/*
 * Base of every system: by default it has no dependencies and no group, and subclasses override
 * these to take part in the ordering.
 */
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.dependency.Dependency;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A system registered with a component registry. The registry orders all its systems by their dependencies (and those
 * of their group); the store calls them in that order.
 */
public abstract class System<ECS_TYPE> {
   @Nonnull
   public Set<Dependency<ECS_TYPE>> getDependencies() {
      // Set.of() is immutable, so callers cannot add to the default set.
      return Set.of();
   }

   @Nullable
   public SystemGroup<ECS_TYPE> getGroup() {
      return null;
   }
}
