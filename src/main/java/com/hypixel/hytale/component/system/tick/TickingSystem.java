/*
 * The single abstract tick receives the elapsed time dt and the store; each subclass decides what
 * to visit inside it.
 */
package com.hypixel.hytale.component.system.tick;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.System;

import javax.annotation.Nonnull;

/**
 * Runs once per store tick, in system order; {@code systemIndex} is its place in that order.
 */
public abstract class TickingSystem<ECS_TYPE> extends System<ECS_TYPE> {
   public abstract void tick(float dt, int systemIndex, @Nonnull Store<ECS_TYPE> store);
}
