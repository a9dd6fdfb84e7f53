/*
 * Two callbacks bracket a matching entity's stay in the store. onEntityAdded and onEntityRemove
 * both receive its ref, the add or remove reason, the store and a command buffer through which
 * changes can be queued.
 */
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;

import javax.annotation.Nonnull;

/**
 * Told when a matching entity enters the store (once it is in) and when it leaves (while it is still readable).
 */
public abstract class RefSystem<ECS_TYPE> extends System<ECS_TYPE> implements QuerySystem<ECS_TYPE> {
   public abstract void onEntityAdded(
      @Nonnull Ref<ECS_TYPE> ref, @Nonnull AddReason reason, @Nonnull Store<ECS_TYPE> store, @Nonnull CommandBuffer<ECS_TYPE> commandBuffer
   );

   public abstract void onEntityRemove(
      @Nonnull Ref<ECS_TYPE> ref, @Nonnull RemoveReason reason, @Nonnull Store<ECS_TYPE> store, @Nonnull CommandBuffer<ECS_TYPE> commandBuffer
   );
}
