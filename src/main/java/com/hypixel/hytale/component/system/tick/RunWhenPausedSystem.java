package com.hypixel.hytale.component.system.tick;

/**
 * Marks a ticking system that also runs while its world is paused ({@code Store.pausedTick}).
 */
public interface RunWhenPausedSystem<ECS_TYPE> {
}
