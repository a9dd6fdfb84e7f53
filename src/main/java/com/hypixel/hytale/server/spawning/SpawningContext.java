/*
 * Declares no fields or methods beyond a no-argument constructor.
 */
package com.hypixel.hytale.server.spawning;

/**
 * The context of one spawn attempt that spawnables are tested against.
 */
public class SpawningContext {
   public SpawningContext() {
   }
}
