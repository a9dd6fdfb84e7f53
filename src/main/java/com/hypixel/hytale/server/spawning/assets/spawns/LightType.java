/*
 * Light channels a spawn can be checked against; VALUES caches values().
 */
package com.hypixel.hytale.server.spawning.assets.spawns;

public enum LightType {
   Light,
   SkyLight,
   Sunlight,
   RedLight,
   GreenLight,
   BlueLight;

   public static final LightType[] VALUES = values();
}
