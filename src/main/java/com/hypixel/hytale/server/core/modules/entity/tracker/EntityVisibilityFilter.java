package com.hypixel.hytale.server.core.modules.entity.tracker;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.SystemType;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.QuerySystem;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * System that can hide entities from specific viewers.
 *
 * <p>Each system is treated as a query system. Implement {@link #getQuery()}, {@link #appliesTo}
 * to tell whether the filter applies to a viewer, and {@link #isHidden} to return whether the
 * supplied viewer should hide the entity under consideration.
 */
public abstract class EntityVisibilityFilter extends com.hypixel.hytale.component.system.System<EntityStore>
implements QuerySystem<EntityStore> {
   /**
    * Looked up from the entity module on every call; nothing is cached here.
    */
   @Nonnull
   public static SystemType<EntityStore, EntityVisibilityFilter> getSystemType() {
      return EntityModule.get().getVisibilityFilterSystemType();
   }

   /**
    * Selects the viewers a filter runs over; the chunk and index passed to appliesTo and isHidden
    * refer to an entity that matches this query.
    */
   @Nonnull
   @Override
   public abstract Query<EntityStore> getQuery();

   /**
    * Returns whether this filter applies to the viewer at this index.
    *
    * @param archetypeChunk The chunk being processed.
    * @param index The index within the chunk.
    * @param commandBuffer The command buffer.
    * @return Whether this filter applies.
    */
   public abstract boolean appliesTo(
      @Nonnull ArchetypeChunk<EntityStore> archetypeChunk, int index, @Nonnull CommandBuffer<EntityStore> commandBuffer
   );

   /**
    * Returns whether the given viewer should hide the supplied target.
    *
    * @param archetypeChunk The chunk being processed.
    * @param index The index within the chunk of the viewer in question.
    * @param target The entity ref under consideration.
    * @param commandBuffer The command buffer.
    * @return Whether the given viewer should hide the supplied target.
    */
   public abstract boolean isHidden(
      @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
      int index,
      @Nonnull Ref<EntityStore> target,
      @Nonnull CommandBuffer<EntityStore> commandBuffer
   );
}
