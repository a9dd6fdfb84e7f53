package com.hypixel.hytale.server.core.universe.world.path;

/**
 * A path made of waypoints of one kind; path kinds extend it with how their waypoints are kept.
 */
public interface IPath<Waypoint extends IPathWaypoint> {
}
