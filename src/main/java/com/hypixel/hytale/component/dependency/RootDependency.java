/*
 * Keeps two shared singleton dependencies, one BEFORE and one AFTER, and hands them out as
 * immutable one-element sets. appliesTo skips systems that carry a root dependency of the same
 * order, so several first (or last) systems don't constrain each other.
 */
package com.hypixel.hytale.component.dependency;

import com.hypixel.hytale.component.system.System;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Runs a system first (before every system that is not itself first) or last (after every system that is not itself
 * last).
 */
public class RootDependency<ECS_TYPE> extends Dependency<ECS_TYPE> {
   private static final RootDependency<?> FIRST = new RootDependency<>(Order.BEFORE);
   private static final RootDependency<?> LAST = new RootDependency<>(Order.AFTER);
   private static final Set<? extends Dependency<?>> FIRST_SET = Set.of(FIRST);
   private static final Set<? extends Dependency<?>> LAST_SET = Set.of(LAST);

   private RootDependency(@Nonnull Order order) {
      super(order);
   }

   @Nonnull
   @SuppressWarnings("unchecked")
   public static <ECS_TYPE> Set<Dependency<ECS_TYPE>> firstSet() {
      // One shared immutable set serves every ECS_TYPE; the cast changes only the static type.
      return (Set<Dependency<ECS_TYPE>>)FIRST_SET;
   }

   @Nonnull
   @SuppressWarnings("unchecked")
   public static <ECS_TYPE> Set<Dependency<ECS_TYPE>> lastSet() {
      return (Set<Dependency<ECS_TYPE>>)LAST_SET;
   }

   @Override
   public boolean appliesTo(@Nonnull System<ECS_TYPE> other) {
      for (Dependency<ECS_TYPE> dependency : other.getDependencies()) {
         // Example: when this is FIRST, a system whose dependencies include FIRST yields false,
         // and one with only LAST yields true.
         if (dependency instanceof RootDependency<ECS_TYPE> && dependency.getOrder() == this.order) {
            return false;
         }
      }

      return true;
   }
}
