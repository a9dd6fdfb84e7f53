/*
 * Archetype predicate with static combinators. and and or clone the varargs array and stop at the
 * first deciding result, so later changes to the caller's array don't alter the query. not wraps
 * the query it is given.
 */
package com.hypixel.hytale.component.query;

import com.hypixel.hytale.component.Archetype;

import javax.annotation.Nonnull;

/**
 * Selects entities by the component types of their archetype. A component type is itself the query for the entities
 * that have it.
 */
@FunctionalInterface
public interface Query<ECS_TYPE> {
   boolean test(@Nonnull Archetype<ECS_TYPE> archetype);

   @Nonnull
   @SafeVarargs
   static <ECS_TYPE> Query<ECS_TYPE> and(@Nonnull Query<ECS_TYPE>... queries) {
      Query<ECS_TYPE>[] copy = queries.clone();
      return archetype -> {
         for (Query<ECS_TYPE> query : copy) {
            if (!query.test(archetype)) {
               return false;
            }
         }

         // With no queries the loop never runs, so an empty and() matches every archetype.
         return true;
      };
   }

   @Nonnull
   @SafeVarargs
   static <ECS_TYPE> Query<ECS_TYPE> or(@Nonnull Query<ECS_TYPE>... queries) {
      Query<ECS_TYPE>[] copy = queries.clone();
      return archetype -> {
         for (Query<ECS_TYPE> query : copy) {
            if (query.test(archetype)) {
               return true;
            }
         }

         // Likewise, an empty or() matches no archetype.
         return false;
      };
   }

   @Nonnull
   static <ECS_TYPE> Query<ECS_TYPE> not(@Nonnull Query<ECS_TYPE> query) {
      return archetype -> !query.test(archetype);
   }
}
