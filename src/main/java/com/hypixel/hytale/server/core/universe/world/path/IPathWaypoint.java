package com.hypixel.hytale.server.core.universe.world.path;

/**
 * One stop of a path that entities follow; path kinds extend it with what their stops carry.
 */
public interface IPathWaypoint {
}
