/*
 * Subclasses implement both callbacks. Each gets the entity's holder, the add or remove reason and
 * the store, but no command buffer, unlike RefSystem.
 */
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;

import javax.annotation.Nonnull;

/**
 * Works on a matching entity as a holder: just before it enters the store (it may still change the holder) and just
 * after it left.
 */
public abstract class HolderSystem<ECS_TYPE> extends System<ECS_TYPE> implements QuerySystem<ECS_TYPE> {
   public abstract void onEntityAdd(@Nonnull Holder<ECS_TYPE> holder, @Nonnull AddReason reason, @Nonnull Store<ECS_TYPE> store);

   public abstract void onEntityRemoved(@Nonnull Holder<ECS_TYPE> holder, @Nonnull RemoveReason reason, @Nonnull Store<ECS_TYPE> store);
}
