/*
 * test is the gate each query system applies to an archetype: a null query accepts every
 * archetype, and otherwise the query decides. EntityTickingSystem's override also reads the
 * registry to find its NonTicking type.
 */
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.query.Query;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A system that applies to the entities its query selects, within its hierarchy scope (root entities by default).
 */
public interface QuerySystem<ECS_TYPE> {
   /**
    * Null selects every entity.
    */
   @Nullable
   Query<ECS_TYPE> getQuery();

   @Nonnull
   default HierarchyScope getHierarchyScope() {
      return HierarchyScope.ROOT;
   }

   default boolean test(@Nonnull ComponentRegistry<ECS_TYPE> registry, @Nonnull Archetype<ECS_TYPE> archetype) {
      Query<ECS_TYPE> query = this.getQuery();
      return query == null || query.test(archetype);
   }
}
