/*
 * Holds an unchangeable set of ordering dependencies for a group of systems, fixed when the group
 * is built.
 */
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.dependency.Dependency;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A set of systems ordered as one: every system whose {@code getGroup()} names this group also takes on the group's
 * dependencies.
 */
public final class SystemGroup<ECS_TYPE> {
   @Nonnull
   private final Set<Dependency<ECS_TYPE>> dependencies;

   SystemGroup(@Nonnull Set<Dependency<ECS_TYPE>> dependencies) {
      // Set.copyOf takes an unmodifiable snapshot and throws on a null element, so the getter can
      // return the field directly.
      this.dependencies = Set.copyOf(dependencies);
   }

   @Nonnull
   public Set<Dependency<ECS_TYPE>> getDependencies() {
      return this.dependencies;
   }
}
