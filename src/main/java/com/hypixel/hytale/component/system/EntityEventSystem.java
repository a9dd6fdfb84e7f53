/*
 * Pairs a query system with an event class: getEventType reports the class given at construction.
 * handle receives the entity's index within its archetype chunk, the store, a command buffer for
 * queued changes, and the event.
 */
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;

import javax.annotation.Nonnull;

/**
 * Handles events of one class (and its subclasses) invoked on a matching entity, in system order.
 */
public abstract class EntityEventSystem<ECS_TYPE, EventType extends EcsEvent> extends System<ECS_TYPE> implements QuerySystem<ECS_TYPE> {
   @Nonnull
   private final Class<EventType> eventType;

   protected EntityEventSystem(@Nonnull Class<EventType> eventType) {
      this.eventType = eventType;
   }

   @Nonnull
   public Class<EventType> getEventType() {
      return this.eventType;
   }

   public abstract void handle(
      int index,
      @Nonnull ArchetypeChunk<ECS_TYPE> archetypeChunk,
      @Nonnull Store<ECS_TYPE> store,
      @Nonnull CommandBuffer<ECS_TYPE> commandBuffer,
      @Nonnull EventType event
   );
}
