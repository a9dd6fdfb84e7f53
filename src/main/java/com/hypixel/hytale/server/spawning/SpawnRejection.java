/*
 * Reasons a spawn attempt is turned down; OTHER covers the rest.
 */
package com.hypixel.hytale.server.spawning;

public enum SpawnRejection {
   OUTSIDE_LIGHT_RANGE,
   INVALID_SPAWN_BLOCK,
   INVALID_POSITION,
   NO_POSITION,
   NOT_BREATHABLE,
   NO_MOTION_CONTROLLERS,
   NO_MOTION_CONTROLLER_MATCH,
   BREATHING_INCOMPATIBLE,
   OTHER;

   /**
    * Cached values() array, so callers avoid a new copy each call.
    */
   public static final SpawnRejection[] VALUES = values();
}
