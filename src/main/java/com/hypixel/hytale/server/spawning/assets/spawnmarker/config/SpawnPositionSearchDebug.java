/*
 * Debug output modes for spawn position search: a summary or a map.
 */
package com.hypixel.hytale.server.spawning.assets.spawnmarker.config;

public enum SpawnPositionSearchDebug {
   SUMMARY,
   MAP;
}
