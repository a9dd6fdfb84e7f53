package com.hypixel.hytale.component.system;

/**
 * An event invoked on one entity of a store and handled by the matching {@link EntityEventSystem}s.
 */
public abstract class EcsEvent {
}
