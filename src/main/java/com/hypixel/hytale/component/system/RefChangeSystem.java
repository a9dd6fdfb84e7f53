/*
 * Binds one component type, returned by componentType, to three callbacks that all receive the
 * entity's ref, the store and a command buffer. onComponentAdded and onComponentRemoved receive
 * the component involved. onComponentSet receives both the previous component, which may be null,
 * and the new one, so a handler cannot assume that an earlier value existed.
 */
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Told when one component type is added to, replaced on or removed from a live entity that matches the query (with
 * the component, for a removal).
 */
public abstract class RefChangeSystem<ECS_TYPE, T extends Component<ECS_TYPE>> extends System<ECS_TYPE> implements QuerySystem<ECS_TYPE> {
   @Nonnull
   public abstract ComponentType<ECS_TYPE, T> componentType();

   public abstract void onComponentAdded(
      @Nonnull Ref<ECS_TYPE> ref, @Nonnull T component, @Nonnull Store<ECS_TYPE> store, @Nonnull CommandBuffer<ECS_TYPE> commandBuffer
   );

   public abstract void onComponentSet(
      @Nonnull Ref<ECS_TYPE> ref,
      @Nullable T oldComponent,
      @Nonnull T newComponent,
      @Nonnull Store<ECS_TYPE> store,
      @Nonnull CommandBuffer<ECS_TYPE> commandBuffer
   );

   public abstract void onComponentRemoved(
      @Nonnull Ref<ECS_TYPE> ref, @Nonnull T component, @Nonnull Store<ECS_TYPE> store, @Nonnull CommandBuffer<ECS_TYPE> commandBuffer
   );
}
