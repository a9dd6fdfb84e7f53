/*
 * Lists one placement, ON_GROUND, as the only value callers can pass.
 */
package com.hypixel.hytale.server.spawning.util;

/**
 * Where a spawn position is searched for.
 */
public enum SpawnPositionPlacement {
   ON_GROUND;
}
