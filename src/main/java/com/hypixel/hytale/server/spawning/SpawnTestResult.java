/*
 * Spawn test outcomes: TEST_OK on success, otherwise a FAIL_ constant naming the failed check.
 */
package com.hypixel.hytale.server.spawning;

public enum SpawnTestResult {
   TEST_OK,
   FAIL_SPAWN,
   FAIL_NO_POSITION,
   FAIL_INVALID_POSITION,
   FAIL_INTERSECT_ENTITY,
   FAIL_NO_MOTION_CONTROLLERS,
   FAIL_NOT_SPAWNABLE,
   FAIL_NOT_BREATHABLE,
   FAIL_NO_MOTION_CONTROLLER_MATCH,
   FAIL_BREATHING_INCOMPATIBLE;
}
